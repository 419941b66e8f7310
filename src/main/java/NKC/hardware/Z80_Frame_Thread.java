package NKC.hardware;

/**
 * Refreshes a Z80 register panel on the Swing thread at a fixed rate until interrupted.
 */
public class Z80_Frame_Thread extends Frame_Thread
   {
   public Z80_Frame_Thread(Z80_Frame panel, int framesPerSecond)
      {
      super(panel, framesPerSecond);
      }
   }
