package NKC.hardware;

/**
 * Refreshes the GDP register panel on the Swing thread at a fixed rate until interrupted.
 */
public class GDP64K_Frame_Thread extends Frame_Thread
   {
   public GDP64K_Frame_Thread(GDP64K_Frame panel, int framesPerSecond)
      {
      super(panel, framesPerSecond);
      }
   }
