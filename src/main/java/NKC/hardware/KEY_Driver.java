package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * "Driver" class between the memory space and KEY
 */
public class KEY_Driver implements MemoryHandler {

    /**
     * Indexed by absolute address; the same array the memory space dispatches through.
     */
    protected final Address[] handlers;
    protected int baseAddress;
    protected KEY card;

    public KEY_Driver(KEY card, Address[] hnd) {
        this.handlers = hnd;
        this.card = card;
    }

    /**
     * register() for register IO accesses
     * @param base
     */
    @Override
    public void register(int base) {
        // Claims two byte addresses: base key data, +1 DIL switches. Writes are ignored, and word
        // and long reads give 0.
        this.baseAddress = base & MemorySpace.getAddrMask();
        Address hw;
        int addr = baseAddress;
        // KEY DATA
        hw = new Address() {
            @Override public int getByte(int address) { return card.readKey(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) { return 0; }
            @Override public void setByte(int address, int value) { }
            @Override public void setWord(int address, int value) { }
            @Override public void setLong(int address, int value) { }
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // DIL SWITCHES, reading drops the key
        hw = new Address() {
            @Override public int getByte(int address) { return card.readSwitch(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) { return 0; }
            @Override public void setByte(int address, int value) { }
            @Override public void setWord(int address, int value) { }
            @Override public void setLong(int address, int value) { }
        };
        handlers[addr] = hw;
    }

    @Override
    public String toString() {
        return "KEY";
    }
}
