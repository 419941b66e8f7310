package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.time.LocalDateTime;

/**
 * UHR board
 * Real time clock: a program selects a register and reads it in BCD; the time is the host's local
 * time at the moment of the read.
 */
public class UHR implements Hardware {

    private int baseaddr;

    // REGISTERS UHR (SELECT)
    private final int REG_SECONDS = 0;
    private final int REG_MINUTES = 1;
    private final int REG_HOURS = 2;
    private final int REG_DAY = 3;
    private final int REG_MONTH = 4;
    private final int REG_YEAR = 5;
    private final int REG_WEEKDAY = 6;

    private int register;

    /**
     * The clock has no panel, so it keeps no reference to the controller.
     */
    public UHR(Controller control) {
    }

    // **************************************************************************************
    // REGISTERS

    public void writeSelectRegister(int data) {
        register = data & 0xff;
    }

    /**
     * Registers past the weekday read 0.
     */
    public int readDataRegister() {
        LocalDateTime now = LocalDateTime.now();
        int value;
        switch (register) {
            case REG_SECONDS : value = now.getSecond(); break;
            case REG_MINUTES : value = now.getMinute(); break;
            case REG_HOURS : value = now.getHour(); break;
            case REG_DAY : value = now.getDayOfMonth(); break;
            case REG_MONTH : value = now.getMonthValue(); break;
            case REG_YEAR : value = now.getYear() % 100; break;
            // Java counts Monday 1 to Sunday 7; the clock counts Sunday 0 to Saturday 6.
            case REG_WEEKDAY : value = now.getDayOfWeek().getValue() % 7; break;
            default : return 0;
        }
        return ((value / 10) << 4) | (value % 10);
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

    @Override
    public void reset() {
        register = REG_SECONDS;
    }
}
