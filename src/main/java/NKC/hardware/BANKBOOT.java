/*
 * Selects a memory bank and turns the shadow BOOTROM on or off in the given MemorySpace from a
 * written bank value, and keeps a base address for the Hardware interface.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;
import NKC.memory.MemorySpace;

/**
 * BANKBOOT controls shadow BOOTROM
 *
 */
public class BANKBOOT implements Hardware {

    public final static long DEFAULT_ADDR = 0xFFFF_FFFF_FFFF_FFC8L;

    public static final int MIN_ADDR = 0;
    public static final int MAX_ADDR = 0x7FFF;

    private final Controller controller;
    private final MemorySpace memory;
    private int baseaddr;

    public BANKBOOT(Controller control, MemorySpace mem) {
        controller = control;
        memory = mem;
        // Narrowing the long constant keeps its low 32 bits, so the starting base is 0xFFFFFFC8,
        // which is -56 as an int.
        baseaddr = (int) DEFAULT_ADDR;
    }

    public void disable() {
        // BANKBOOT deaktivieren
        memory.deactivateBANKBOOT();
    }

    public void setBank(int bank) {
        // 0x81 selects bank 0x81 as written and turns the shadow off; 0x00 turns it on; 0x03
        // selects bank 3 and leaves the shadow as it was.
        if ((bank & 0x80) == 0x80) {
            // disable and switch to new bank
            memory.setBank(bank);
            memory.deactivateBANKBOOT();
        }
        else {
            // Shadow BOOTROM
            memory.setBank(bank);
            if (bank == 0) {
                memory.activateBANKBOOT();
            }
        }
    }

    @Override
    public void setBaseAddr(int addr) {
        baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    @Override
    public void reset() {
        memory.resetBANKBOOT();
    }
}
