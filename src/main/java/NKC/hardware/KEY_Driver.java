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
        // KEY DATA
        handlers[baseAddress] = new ByteRegister(card::readKey, ByteRegister.NO_WRITE);
        // DIL SWITCHES, reading drops the key
        handlers[baseAddress + 1] = new ByteRegister(card::readSwitch, ByteRegister.NO_WRITE);
    }

    @Override
    public String toString() {
        return "KEY";
    }
}
