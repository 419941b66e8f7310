package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * "Driver" class between the memory space and FLO2
 */
public class FLO2_Driver implements MemoryHandler {

    /**
     * Indexed by absolute address; the same array the memory space dispatches through.
     */
    protected final Address[] handlers;
    protected int baseAddress;
    protected FLO2 flo;

    public FLO2_Driver(FLO2 flo, Address[] hnd) {
        this.handlers = hnd;
        this.flo = flo;
    }

    /**
     * register() for register IO accesses
     * @param base
     */
    @Override
    public void register(int base) {
        // Claims five consecutive byte addresses: base status/command, +1 track, +2 sector,
        // +3 data, +4 select.
        this.baseAddress = base & MemorySpace.getAddrMask();
        // STATUS / COMMAND
        handlers[baseAddress] = new ByteRegister(flo::readStatusRegister, flo::writeCommandRegister);
        // TRACK
        handlers[baseAddress + 1] = new ByteRegister(flo::readTrackRegister, flo::writeTrackRegister);
        // SECTOR
        handlers[baseAddress + 2] = new ByteRegister(flo::readSectorRegister, flo::writeSectorRegister);
        // DATA: reading during a read command takes the next byte of the sector.
        handlers[baseAddress + 3] = new ByteRegister(flo::readDataRegister, flo::writeDataRegister);
        // SELECT (write only, reads give 0)
        handlers[baseAddress + 4] = new ByteRegister(ByteRegister.NO_READ, flo::writeSelectRegister);
    }

    @Override
    public String toString() {
        return "FLO2";
    }
}
