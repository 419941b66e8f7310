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
        // SELECT
        handlers[baseAddress] = new ByteRegister(ByteRegister.NO_READ, card::writeSelectRegister);
        // DATA
        handlers[baseAddress + 1] = new ByteRegister(card::readDataRegister, ByteRegister.NO_WRITE);
    }

    @Override
    public String toString() {
        return "UHR";
    }
}
