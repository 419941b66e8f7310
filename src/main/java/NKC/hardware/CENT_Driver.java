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
        handlers[baseAddress] = new ByteRegister(card::readStatusRegister, card::writeDataRegister);
    }

    @Override
    public String toString() {
        return "CENT";
    }
}
