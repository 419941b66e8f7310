/*
 * Queues the panel's updateDisplay on the Swing event thread, then sleeps one frame period, and
 * repeats until the thread is interrupted.
 */
package NKC.hardware;

import NKC.Frame;

import javax.swing.SwingUtilities;

/**
 * Refreshes a panel on the Swing thread at a fixed rate until interrupted.
 */
public class Frame_Thread extends Thread {

    private final Frame panel;
    private final int framesPerSecond;

    public Frame_Thread(Frame panel, int framesPerSecond) {
        this.panel = panel;
        this.framesPerSecond = framesPerSecond;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            SwingUtilities.invokeLater(panel::updateDisplay);
            try {
                Thread.sleep(1000 / framesPerSecond);
            } catch (InterruptedException ex) {
                // Sleep clears the interrupt flag when it throws, so setting it again lets the
                // loop test end the thread.
                interrupt();
            }
        }
    }
}
