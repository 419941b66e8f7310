package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

/**
 * IOE board
 * Two output ports shown as LEDs and two input ports set by switches on the panel.
 */
public class IOE implements Hardware {

    private int baseaddr;
    private final Controller controller;

    private int in0;
    private int in1;
    private int out0;
    private int out1;

    public IOE(Controller control) {
        this.controller = control;
    }

    private void updateDisplay() {
        if (controller.IOE_Frame != null) {
            controller.IOE_Frame.updateDisplay();
        }
    }

    // **************************************************************************************
    // PORTS

    public void setOut0(int data) {
        out0 = data;
        updateDisplay();
    }

    public void setOut1(int data) {
        out1 = data;
        updateDisplay();
    }

    public int getOut0() {
        return out0;
    }

    public int getOut1() {
        return out1;
    }

    /**
     * The switches of the panel set the input ports.
     */
    public void setIn0(int value) {
        in0 = value;
    }

    public void setIn1(int value) {
        in1 = value;
    }

    public int getIn0() {
        return in0;
    }

    public int getIn1() {
        return in1;
    }

    // **************************************************************************************
    // HARDWARE Interface
    @Override
    public void setBaseAddr(int baseaddr) {
        this.baseaddr = baseaddr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    /**
     * A reset clears the output ports; the switches keep their positions.
     */
    @Override
    public void reset() {
        out0 = 0;
        out1 = 0;
        updateDisplay();
    }
}
