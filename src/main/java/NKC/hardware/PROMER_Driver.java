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
        // ADDRESS LOW
        handlers[baseAddress] = new ByteRegister(ByteRegister.NO_READ, card::writeAddressLow);
        // ADDRESS HIGH
        handlers[baseAddress + 1] = new ByteRegister(ByteRegister.NO_READ, card::writeAddressHigh);
        // DATA: writing programs the byte at the address.
        handlers[baseAddress + 2] = new ByteRegister(card::readDataRegister, card::writeDataRegister);
    }

    @Override
    public String toString() {
        return "PROMER";
    }
}
