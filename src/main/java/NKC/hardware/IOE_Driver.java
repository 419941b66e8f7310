package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * "Driver" class between the memory space and IOE
 */
public class IOE_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected IOE card;

    public IOE_Driver(IOE card, Address[] hnd) {
        this.handlers = hnd;
        this.card = card;
    }

    /**
     * register() for register IO accesses
     * @param base
     */
    @Override
    public void register(int base) {
        // Claims two consecutive byte addresses: base port 0, +1 port 1. Reads give the input
        // port, writes set the output port.
        this.baseAddress = base & MemorySpace.getAddrMask();
        Address hw;
        int addr = baseAddress;
        // PORT 0
        hw = new Address() {
            @Override public int getByte(int address) { return card.getIn0(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) { return 0; }
            @Override public void setByte(int address, int value) { card.setOut0(value); }
            @Override public void setWord(int address, int value) {}
            @Override public void setLong(int address, int value) {}
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // PORT 1
        hw = new Address() {
            @Override public int getByte(int address) { return card.getIn1(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) { return 0; }
            @Override public void setByte(int address, int value) { card.setOut1(value); }
            @Override public void setWord(int address, int value) {}
            @Override public void setLong(int address, int value) {}
        };
        handlers[addr] = hw;
    }

    @Override
    public String toString() {
        return "IOE";
    }
}
