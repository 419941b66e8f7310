package NKC.hardware;

import javax.swing.SwingUtilities;

/**
 * Refreshes a 68000 register panel on the Swing thread at a fixed rate until interrupted.
 */
public class CPU_Frame_Thread extends Thread {

    private final CPU_Frame panel;
    private final int framesPerSecond;

    public CPU_Frame_Thread(CPU_Frame panel, int framesPerSecond) {
        this.panel = panel;
        this.framesPerSecond = Math.max(1, framesPerSecond);
        setName("CPUFrameThread");
        // A refresh thread must not keep the program alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            SwingUtilities.invokeLater(panel::updateDisplay);
            try {
                Thread.sleep(1000 / framesPerSecond);
            } catch (InterruptedException ex) {
                // The exception clears the interrupt flag; setting it again ends the loop.
                interrupt();
            }
        }
    }
}
