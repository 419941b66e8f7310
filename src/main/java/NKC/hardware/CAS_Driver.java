package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * "Driver" class between the memory space and CAS
 */
public class CAS_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected CAS card;

    public CAS_Driver(CAS card, Address[] hnd) {
        this.handlers = hnd;
        this.card = card;
    }

    /**
     * register() for register IO accesses
     * @param base
     */
    @Override
    public void register(int base) {
        // Claims two consecutive byte addresses: base data, +1 status.
        this.baseAddress = base & MemorySpace.getAddrMask();
        Address hw;
        int addr = baseAddress;
        // DATA
        hw = new Address() {
            // Reading this address moves the tape on by one byte.
            @Override public int getByte(int address) { return card.readDataRegister(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) { return 0; }
            @Override public void setByte(int address, int value) { card.writeDataRegister(value); }
            @Override public void setWord(int address, int value) {}
            @Override public void setLong(int address, int value) {}
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // STATUS
        hw = new Address() {
            @Override public int getByte(int address) { return card.readStatusRegister(); }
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
        return "CAS";
    }
}
