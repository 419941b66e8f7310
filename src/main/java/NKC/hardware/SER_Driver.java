/*
 * Maps the SER board's four registers into the emulated memory space. register() installs one
 * Address handler per byte, at base through base+3, for data, status, command and control in that
 * order. Each handler forwards byte reads and writes to the shared SER instance. Word and long
 * reads return 0, and word and long writes are ignored.
 */
package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * "Driver" class between the memory space and SER 
 */
public class SER_Driver implements MemoryHandler {

    /**
     * Handler table indexed by address; register() fills four slots of the array given to the
     * constructor, so the array must reach base+3.
     */
    protected final Address[] handlers;
    protected int baseAddress;
    protected SER ser;

    public SER_Driver(SER ser, Address[] hnd) {
        this.handlers = hnd;
        this.ser = ser;
    }
            
    /**
     * register() for register IO accesses
     * @param base
     */
    @Override
    public void register(int base) {
        // Only the base is masked with the memory space's address mask; the +1 to +3 offsets added
        // below are not masked again.
        this.baseAddress = base & MemorySpace.getAddrMask();
        Address hw;
        int addr = baseAddress;
        // DATA
        hw = new Address() {
            // The address argument is ignored because each handler object serves exactly one
            // register.
            @Override public int getByte(int address) { return ser.readDataRegister(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) {return 0;}
            @Override public void setByte(int address,int value) {ser.writeDataRegister(value); } 
            @Override public void setWord(int address,int value) {} 
            @Override public void setLong(int address,int value) {} 
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // STATUS
        hw = new Address() {
            @Override public int getByte(int address) { return ser.readStatusRegister(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) {return 0;}
            // Any byte written here resets the board, since writeStatusRegister discards the
            // value.
            @Override public void setByte(int address,int value) {ser.writeStatusRegister(value); } 
            @Override public void setWord(int address,int value) {} 
            @Override public void setLong(int address,int value) {} 
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // COMMAND
        hw = new Address() {
            @Override public int getByte(int address) {return ser.readCommandRegister(); }
            @Override public int getWord(int address) {return 0; }
            @Override public int getLong(int address) {return 0;}
            @Override public void setByte(int address,int value) {ser.writeCommandRegister(value); }
            @Override public void setWord(int address,int value) {} 
            @Override public void setLong(int address,int value) {} 
        };
        handlers[addr] = hw;
        addr = addr + 1;
        // CONTROL
        hw = new Address() {
            @Override public int getByte(int address) { return ser.readControlRegister(); }
            @Override public int getWord(int address) { return 0; }
            @Override public int getLong(int address) {return 0;}
            @Override public void setByte(int address,int value) {ser.writeControlRegister(value); } 
            @Override public void setWord(int address,int value) {} 
            @Override public void setLong(int address,int value) {} 
        };
        handlers[addr] = hw;
    }
    
    @Override
    public String toString() {
        return "SER";
    }
}
