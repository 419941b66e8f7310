package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * "Driver" class between the memory space and UHR
 */
public class UHR_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected UHR card;

    public UHR_Driver(UHR card, Address[] hnd) {
        this.handlers = hnd;
        this.card = card;
    }

    /**
     * register() for register IO accesses
     * @param base
     */
    @Override
    public void register(int base) {
        // Claims two consecutive byte addresses: base select (write-only, reads 0), +1 data
        // (read-only).
        this.baseAddress = base & MemorySpace.getAddrMask();
        Address hw;
        int addr = baseAddress;
        // SELECT
        hw = new Address() {
            @Override public int getByte(int address) { return 0; }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) { return 0; }
            @Override public void setByte(int address, int value) { card.writeSelectRegister(value); }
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
            @Override public void setByte(int address, int value) {}
            @Override public void setWord(int address, int value) {}
            @Override public void setLong(int address, int value) {}
        };
        handlers[addr] = hw;
    }

    @Override
    public String toString() {
        return "UHR";
    }
}
