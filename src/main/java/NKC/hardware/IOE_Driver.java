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
        // PORT 0
        handlers[baseAddress] = new ByteRegister(card::getIn0, card::setOut0);
        // PORT 1
        handlers[baseAddress + 1] = new ByteRegister(card::getIn1, card::setOut1);
    }

    @Override
    public String toString() {
        return "IOE";
    }
}
