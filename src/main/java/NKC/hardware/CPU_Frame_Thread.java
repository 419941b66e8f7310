package NKC.hardware;

/**
 * Refreshes a 68000 register panel on the Swing thread at a fixed rate until interrupted.
 */
public class CPU_Frame_Thread extends Frame_Thread {

    public CPU_Frame_Thread(CPU_Frame panel, int framesPerSecond) {
        super(panel, Math.max(1, framesPerSecond));
        setName("CPUFrameThread");
        // A refresh thread must not keep the program alive.
        setDaemon(true);
    }
}
