/*
 * Maps one slot of the handler table to the BANKBOOT register: byte writes there go to
 * BANKBOOT.setBank, and every read of that address yields 0.
 */
package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * Driver for the Bank and Shadow BOOTROM register.
 *
 */
public class BANKBOOT_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected BANKBOOT bankboot;

    public BANKBOOT_Driver(BANKBOOT bankboot, Address[] hnd) {
        handlers = hnd;
        this.bankboot = bankboot;
    }

    @Override
    public void register(int base) {

        // The base is masked with the memory space's address mask before it becomes the index of
        // the single handler slot filled below.
        baseAddress = base & MemorySpace.getAddrMask();

        Address hw = new Address() {

            @Override
            public int getByte(int addr) {
                return 0x00;
            }

            @Override
            public int getWord(int addr) {
                return 0x00;
            }

            @Override
            public int getLong(int addr) {
                return 0x00;
            }

            @Override
            public void setByte(int addr, int value) {
                // The whole written byte is passed on, so its bit 7 decides whether the shadow
                // BOOTROM is turned off; word and long writes are ignored.
                bankboot.setBank(value);
            }

            @Override
            public void setWord(int addr, int value) {
                return;
            }

            @Override
            public void setLong(int addr, int value) {
                return;
            }
        };
        handlers[baseAddress] = hw;

    }

    @Override
    public String toString() {
        return "BANKBOOT";
    }
}
