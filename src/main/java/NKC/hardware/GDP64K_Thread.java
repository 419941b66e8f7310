/*
 * Paces the GDP-64K display at 24 times frameRate frames per second and signals a vertical blank
 * every frameRate frames, so blanks arrive about 24 times a second for any accepted rate. Each
 * frame repaints the screen only when the chip reports a change.
 */
package NKC.hardware;

import java.util.concurrent.TimeUnit;

public class GDP64K_Thread extends Thread
   {
   private final GDP64K gdp;
   private final GDP64K_Screen scr;
   private volatile int frameRate;
   private volatile int vblCounter;
   private long frameCounter;


   public GDP64K_Thread(GDP64K gdp, GDP64K_Screen scr)
      {
      this.gdp = gdp;
      this.scr = scr;
      frameRate = 2;
      vblCounter = frameRate;
      frameCounter = 0;
      }


   @Override
   public void run()
      {
      long startFrame, endFrame;
      while(!isInterrupted())
         {
         try
            {
            startFrame = System.nanoTime();
            // With frameRate 2 a frame lasts 1e9 / 48 ns, about 20.8 ms, plus the 1 ms pause at
            // its end.
            endFrame = startFrame + 1_000_000_000 / (24 * frameRate);

            vblCounter--;
            // Taken once per frame, so a rate set during the frame cannot skip the start of the
            // blank.
            final boolean blank = vblCounter == 0;
            if(blank)
               {
               gdp.vblEnd();
               }

            doFrame();

            while(System.nanoTime() < endFrame) TimeUnit.MICROSECONDS.sleep(1_000);

            if(blank)
               {
               gdp.vblStart();
               vblCounter = frameRate;
               }

            TimeUnit.MICROSECONDS.sleep(1_000);
            }
         catch(InterruptedException ex)
            {
            System.out.println("GDP64Thread beendet: " + frameCounter + " Frames ausgegeben.");
            // sleep clears the interrupt flag when it throws, so the flag is set again here to end
            // the loop.
            interrupt();
            }
         }
      }


   private void doFrame()
      {
      if(this.gdp.needsUpdate())
         {
         this.scr.updateScreen();
         }
      frameCounter++;
      }


   /**
    * Setzt die Zahl, durch die die Anzeigefrequenz geteilt wird
    *
    * @param rate Der Teiler
    */
   public void setFrameRate(int rate)
      {
      // Values outside 1 to 8, such as 0 or 9, fall back to 2, and the blank countdown restarts
      // from the new rate.
      if((rate > 0) & (rate <= 8)) frameRate = rate;
      else frameRate = 2;
      vblCounter = frameRate;
      }
   }
