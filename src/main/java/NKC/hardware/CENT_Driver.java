package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * "Driver" class between the memory space and CENT
 */
public class CENT_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected CENT card;

    public CENT_Driver(CENT card, Address[] hnd) {
        this.handlers = hnd;
        this.card = card;
    }

    /**
     * register() for register IO accesses
     * @param base
     */
    @Override
    public void register(int base) {
        // Claims one byte address: reads give the status, writes print a byte.
        this.baseAddress = base & MemorySpace.getAddrMask();
        Address hw = new Address() {
            @Override public int getByte(int address) { return card.readStatusRegister(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) { return 0; }
            @Override public void setByte(int address, int value) { card.writeDataRegister(value); }
            @Override public void setWord(int address, int value) {}
            @Override public void setLong(int address, int value) {}
        };
        handlers[baseAddress] = hw;
    }

    @Override
    public String toString() {
        return "CENT";
    }
}
