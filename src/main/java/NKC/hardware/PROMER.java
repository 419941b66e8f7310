package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.Timer;

/**
 * PROMER board
 * EPROM programmer for a 32 KB EPROM. Programming a byte can only clear bits; erasing sets all
 * bytes to 0xFF.
 */
public class PROMER implements Hardware {

    private int baseaddr;
    private final Controller controller;

    private static final int EPROM_SIZE = 32768;

    private final byte[] eprom = new byte[EPROM_SIZE];
    private int address;

    /**
     * Programming takes no time here, so the panel's LED is kept lit for a while after the last
     * programmed byte.
     */
    private final int LED_MS = 200;
    private final Timer ledTimer;

    public PROMER(Controller control) {
        this.controller = control;
        ledTimer = new Timer(LED_MS, e -> {
            if (controller.PROMER_Frame != null) controller.PROMER_Frame.ledOFF();
        });
        ledTimer.setRepeats(false);
        eraseEPROM();
    }

    public void eraseEPROM() {
        Arrays.fill(eprom, (byte) 0xff);
    }

    /**
     * Takes the file's first 32 KB; bytes past a shorter file stay erased.
     */
    public void loadEPROM(File file) {
        eraseEPROM();
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            System.arraycopy(data, 0, eprom, 0, Math.min(data.length, EPROM_SIZE));
        } catch (IOException ex) {
            System.err.println("PROMER: Load EPROM failed");
        }
    }

    public void saveEPROM(File file) {
        try {
            Files.write(file.toPath(), eprom);
        } catch (IOException ex) {
            System.err.println("PROMER: Save EPROM failed");
        }
    }

    // **************************************************************************************
    // REGISTERS

    public void writeAddressLow(int data) {
        address = (address & 0x7f00) | (data & 0xff);
    }

    /**
     * Bit 7 is beyond the 32 KB and is dropped.
     */
    public void writeAddressHigh(int data) {
        address = ((data & 0x7f) << 8) | (address & 0xff);
    }

    /**
     * Programming ANDs the value into the byte, because it can only clear bits.
     */
    public void writeDataRegister(int data) {
        if (controller.PROMER_Frame != null) {
            controller.PROMER_Frame.ledON();
            ledTimer.restart();
        }
        eprom[address] &= (byte) data;
    }

    public int readDataRegister() {
        return eprom[address] & 0xff;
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
     * A reset clears the address; the EPROM keeps its contents.
     */
    @Override
    public void reset() {
        address = 0;
    }
}
