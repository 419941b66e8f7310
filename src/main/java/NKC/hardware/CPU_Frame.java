package NKC.hardware;

import NKC.Cpu;
import NKC.Frame;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import m68k.MC68000;

/**
 * Register panel for a 68000/68008: D0-D7 and A0-A7 in two columns, beside them PC, SR, USP,
 * SSP and the fields of SR (T, S, interrupt mask, X N Z V C). A value is red when it differs
 * from the snapshot of the previous refresh.
 */
public final class CPU_Frame extends JPanel implements Frame {

    /** Fixed panel size. */
    private static final int WIDTH = 330, HEIGHT = 155;

    /** Snapshot slots: 0-7 D0-D7, 8-15 A0-A7, then PC, SR, USP, SSP. */
    private static final int PC = 16, SR = 17, USP = 18, SSP = 19, COUNT = 20;

    protected MC68000 cpu;
    protected CPU_Frame_Thread thread;
    protected int framerate = 25;
    private final String highlightStartTag = "<font color=red>";
    private final String highlightEndTag = "</font>";
    private final String newlineTag = "<br>";
    private final int[] regs = new int[COUNT];
    private final int[] backup = new int[COUNT];
    private final JTextPane cpuDisplay = new JTextPane();

    public CPU_Frame() {
        super();
        cpuDisplay.setEditable(false);
        cpuDisplay.setFocusable(false);
        cpuDisplay.setContentType("text/html");
        // Without this the HTML text ignores the font, and the columns do not line up.
        cpuDisplay.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        cpuDisplay.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(Box.createRigidArea(new Dimension(0, 2)));
        add(cpuDisplay);
        // Built with the framerate current now; a rate set later only reaches a thread created by
        // startThread after stopThread.
        thread = new CPU_Frame_Thread(CPU_Frame.this, framerate);
    }

    /**
     * Takes the first snapshot, so the first refresh shows nothing red. A processor other than a
     * 68000 is not shown.
     */
    public void attachCPU(Cpu cpu) {
        this.cpu = cpu instanceof MC68000 ? (MC68000) cpu : null;
        if (this.cpu != null) readRegs(backup);
        updateDisplay();
    }

    private void readRegs(int[] values) {
        for (int i = 0; i < 8; i++) {
            values[i] = cpu.getD(i);
            values[8 + i] = cpu.getA(i);
        }
        values[PC] = cpu.getPC();
        values[SR] = cpu.getSR();
        values[USP] = cpu.getUSP();
        values[SSP] = cpu.getSSP();
    }

    @Override
    public void setFrameRate(int framerate) {
        this.framerate = framerate;
    }

    @Override
    public void startThread() {
        // Thread.start on a started thread throws, so start once per stopThread.
        if (thread == null) thread = new CPU_Frame_Thread(CPU_Frame.this, framerate);
        thread.start();
    }

    @Override
    public void stopThread() {
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void appendReg(StringBuilder buffer, String label, int slot, String format) {
        boolean changed = regs[slot] != backup[slot];
        buffer.append(label).append(changed ? highlightStartTag : "").append(String.format(format, regs[slot]))
                .append(changed ? highlightEndTag : "");
    }

    /** One bit of SR: its letter when set, '-' when clear, red when it changed. */
    private void appendFlag(StringBuilder buffer, String name, int mask) {
        boolean changed = ((regs[SR] ^ backup[SR]) & mask) != 0;
        buffer.append(changed ? highlightStartTag : "").append((regs[SR] & mask) != 0 ? name : "-")
                .append(changed ? highlightEndTag : "");
    }

    /**
     * Rebuilds the HTML and then takes a new snapshot, so a value is red for the one refresh after
     * it changed. Called by the refresh thread and by the emulation after single steps.
     */
    @Override
    public synchronized void updateDisplay() {
        if (cpu == null) return;
        readRegs(regs);
        String gap = "&nbsp;&nbsp;";
        StringBuilder buffer = new StringBuilder(1024);
        buffer.append("<html>");
        for (int i = 0; i < 8; i++) {
            appendReg(buffer, "D" + i + "&nbsp;", i, "%08X");
            buffer.append(gap);
            appendReg(buffer, "A" + i + "&nbsp;", 8 + i, "%08X");
            buffer.append(gap);
            switch (i) {
                case 0: appendReg(buffer, "PC&nbsp;&nbsp;", PC, "%08X"); break;
                case 1: appendReg(buffer, "SR&nbsp;&nbsp;", SR, "%04X"); break;
                case 2: appendReg(buffer, "USP&nbsp;", USP, "%08X"); break;
                case 3: appendReg(buffer, "SSP&nbsp;", SSP, "%08X"); break;
                case 4:
                    appendFlag(buffer, "T", 0x8000);
                    buffer.append("&nbsp;");
                    appendFlag(buffer, "S", 0x2000);
                    boolean changed = ((regs[SR] ^ backup[SR]) & 0x700) != 0;
                    buffer.append("&nbsp;I=").append(changed ? highlightStartTag : "").append((regs[SR] >> 8) & 7)
                            .append(changed ? highlightEndTag : "");
                    break;
                case 5:
                    appendFlag(buffer, "X", 0x10);
                    appendFlag(buffer, "N", 0x08);
                    appendFlag(buffer, "Z", 0x04);
                    appendFlag(buffer, "V", 0x02);
                    appendFlag(buffer, "C", 0x01);
                    break;
                case 6:
                    if (cpu.isHalted()) buffer.append("<font color=red>HALTED</font>");
                    else if (cpu.isStopped()) buffer.append("STOPPED");
                    break;
                default:
                    break;
            }
            if (i < 7) buffer.append(newlineTag);
        }
        buffer.append("</html>");

        // The snapshot must follow the comparisons above, otherwise nothing would ever show as
        // changed.
        System.arraycopy(regs, 0, backup, 0, COUNT);

        cpuDisplay.setText(buffer.toString());
    }

    @Override
    public int getMinWidth() {
        // Fixed 330 x 155 size in both directions.
        return WIDTH;
    }

    @Override
    public int getMaxWidth() {
        return WIDTH;
    }

    @Override
    public int getAktWidth() {
        return getWidth();
    }

    @Override
    public int getMinHeight() {
        return HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return HEIGHT;
    }

    @Override
    public int getAktHeight() {
        return getHeight();
    }
}
