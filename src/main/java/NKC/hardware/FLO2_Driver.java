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
        Address hw;
        int addr = baseAddress;
        // STATUS / COMMAND
        hw = new Address() {
            @Override public int getByte(int address) { return flo.readStatusRegister(); }
            // Only byte accesses reach the board: word and long reads give 0, and their writes are
            // dropped.
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) {return 0;}
            @Override public void setByte(int address,int value) {flo.writeCommandRegister(value); }
            @Override public void setWord(int address,int value) {}
            @Override public void setLong(int address,int value) {}
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // TRACK
        hw = new Address() {
            @Override public int getByte(int address) { return flo.readTrackRegister(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) {return 0;}
            @Override public void setByte(int address,int value) {flo.writeTrackRegister(value); }
            @Override public void setWord(int address,int value) {}
            @Override public void setLong(int address,int value) {}
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // SECTOR
        hw = new Address() {
            @Override public int getByte(int address) { return flo.readSectorRegister(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) {return 0;}
            @Override public void setByte(int address,int value) {flo.writeSectorRegister(value); }
            @Override public void setWord(int address,int value) {}
            @Override public void setLong(int address,int value) {}
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // DATA
        hw = new Address() {
            // Reading this address during a read command takes the next byte of the sector.
            @Override public int getByte(int address) { return flo.readDataRegister(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) {return 0;}
            @Override public void setByte(int address,int value) {flo.writeDataRegister(value); }
            @Override public void setWord(int address,int value) {}
            @Override public void setLong(int address,int value) {}
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // SELECT (write only, reads give 0)
        hw = new Address() {
            @Override public int getByte(int address) { return 0; }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) {return 0;}
            @Override public void setByte(int address,int value) {flo.writeSelectRegister(value); }
            @Override public void setWord(int address,int value) {}
            @Override public void setLong(int address,int value) {}
        };
        handlers[addr] = hw;
    }

    @Override
    public String toString() {
        return "FLO2";
    }
}
