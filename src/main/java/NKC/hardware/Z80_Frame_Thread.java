package NKC.hardware;

import javax.swing.SwingUtilities;

/**
 * Refreshes a Z80 register panel on the Swing thread at a fixed rate until interrupted.
 */
public class Z80_Frame_Thread extends Thread
   {
   private final Z80_Frame panel;
   private final int framesPerSecond;


   public Z80_Frame_Thread(Z80_Frame panel, int framesPerSecond)
      {
      this.panel = panel;
      this.framesPerSecond = framesPerSecond;
      }


   @Override
   public void run()
      {
      while(!isInterrupted())
         {
         SwingUtilities.invokeLater(panel::updateDisplay);
         try
            {
            Thread.sleep(1000 / framesPerSecond);
            }
         catch(InterruptedException ex)
            {
            // The exception clears the interrupt flag; setting it again ends the loop.
            interrupt();
            }
         }
      }
   }
