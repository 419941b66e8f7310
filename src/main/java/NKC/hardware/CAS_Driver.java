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
        // DATA: reading moves the tape on by one byte.
        handlers[baseAddress] = new ByteRegister(card::readDataRegister, card::writeDataRegister);
        // STATUS
        handlers[baseAddress + 1] = new ByteRegister(card::readStatusRegister, ByteRegister.NO_WRITE);
    }

    @Override
    public String toString() {
        return "CAS";
    }
}
