package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * "Driver" class between the memory space and PROMER
 */
public class PROMER_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected PROMER card;

    public PROMER_Driver(PROMER card, Address[] hnd) {
        this.handlers = hnd;
        this.card = card;
    }

    /**
     * register() for register IO accesses
     * @param base
     */
    @Override
    public void register(int base) {
        // Claims three consecutive byte addresses: base address low, +1 address high, +2 data.
        // The address registers are write-only and read 0.
        this.baseAddress = base & MemorySpace.getAddrMask();
        Address hw;
        int addr = baseAddress;
        // ADDRESS LOW
        hw = new Address() {
            @Override public int getByte(int address) { return 0; }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) { return 0; }
            @Override public void setByte(int address, int value) { card.writeAddressLow(value); }
            @Override public void setWord(int address, int value) {}
            @Override public void setLong(int address, int value) {}
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // ADDRESS HIGH
        hw = new Address() {
            @Override public int getByte(int address) { return 0; }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) { return 0; }
            @Override public void setByte(int address, int value) { card.writeAddressHigh(value); }
            @Override public void setWord(int address, int value) {}
            @Override public void setLong(int address, int value) {}
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // DATA
        hw = new Address() {
            @Override public int getByte(int address) { return card.readDataRegister(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) { return 0; }
            // Writing programs the byte at the address.
            @Override public void setByte(int address, int value) { card.writeDataRegister(value); }
            @Override public void setWord(int address, int value) {}
            @Override public void setLong(int address, int value) {}
        };
        handlers[addr] = hw;
    }

    @Override
    public String toString() {
        return "PROMER";
    }
}
