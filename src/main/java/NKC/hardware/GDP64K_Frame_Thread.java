package NKC.hardware;

import javax.swing.SwingUtilities;

/**
 * Refreshes the GDP register panel on the Swing thread at a fixed rate until interrupted.
 */
public class GDP64K_Frame_Thread extends Thread
   {
   private final GDP64K_Frame panel;
   private final int framesPerSecond;


   public GDP64K_Frame_Thread(GDP64K_Frame panel, int framesPerSecond)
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
