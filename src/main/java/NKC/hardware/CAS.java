package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * CAS board
 * Cassette interface: the tape is a byte buffer that a program appends to and reads back from
 * the start, or that is loaded from and saved to a file.
 */
public class CAS implements Hardware {

    private int baseaddr;
    private final Controller controller;

    // STATUS BITS CAS (READ)
    private final int STATUS_BYTE_AVAILABLE = 1;

    private final ArrayList<Byte> tape = new ArrayList<>();
    /**
     * Index of the next byte to read; rewinding sets it back to 0.
     */
    private int position;

    public CAS(Controller control) {
        this.controller = control;
    }

    /**
     * Replaces the tape with the file's bytes, rewound.
     */
    public void loadCAS(File file) {
        tape.clear();
        position = 0;
        try {
            for (byte b : Files.readAllBytes(file.toPath())) {
                tape.add(b);
            }
        } catch (IOException ex) {
            System.err.println("CAS: Load tape failed");
        }
        updateBufferLabel();
    }

    /**
     * Writes the whole tape, whatever has been read of it.
     */
    public void saveCAS(File file) {
        byte[] data = new byte[tape.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = tape.get(i);
        }
        try {
            Files.write(file.toPath(), data);
        } catch (IOException ex) {
            System.err.println("CAS: Save tape failed");
        }
    }

    public int getBufferSize() {
        return tape.size();
    }

    public void rewindTape() {
        position = 0;
    }

    public void ejectTape() {
        tape.clear();
        position = 0;
        updateBufferLabel();
    }

    private void updateBufferLabel() {
        if (controller.CAS_Frame != null) {
            controller.CAS_Frame.getBufferLabel().setText("" + tape.size());
        }
    }

    // **************************************************************************************
    // REGISTERS

    /**
     * The byte is appended at the end of the tape, whatever has been read of it.
     */
    public void writeDataRegister(int data) {
        tape.add((byte) data);
        updateBufferLabel();
    }

    /**
     * Past the end of the tape it reads 0 and the position stays.
     */
    public int readDataRegister() {
        if (position >= tape.size()) return 0;
        return tape.get(position++) & 0xff;
    }

    public int readStatusRegister() {
        return (position < tape.size()) ? STATUS_BYTE_AVAILABLE : 0;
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
     * A reset leaves the tape and its position as they are.
     */
    @Override
    public void reset() {
    }
}
