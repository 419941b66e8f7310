package z80;

import NKC.Cpu;
import NKC.memory.AddressSpace;
import NKC.memory.InOutSpace;

import com.codingrodent.microprocessor.IBaseDevice;
import com.codingrodent.microprocessor.IMemory;
import com.codingrodent.microprocessor.Z80.CPUConstants.RegisterNames;
import com.codingrodent.microprocessor.Z80.Z80Core;

/**
 * Z80 CPU: joins the Z80Core of the Z80Processor package to the memory and the ports of the
 * emulation. The core sees this object as its memory and its I/O device.
 */
public class Z80A implements Cpu, IMemory, IBaseDevice {

    private final Z80Core core = new Z80Core(this, this);
    private AddressSpace mem;
    private InOutSpace io;
    private int frequency = 4000000;

    @Override
    public void setAddressSpace(AddressSpace mem) {
        this.mem = mem;
    }

    @Override
    public void setInOutSpace(InOutSpace io) {
        this.io = io;
    }

    @Override
    public boolean hasPorts() {
        return true;
    }

    // IMemory: the Z80 is little-endian, so words are two byte accesses, low byte first. The
    // address wraps inside the 64 KB the Z80 addresses.
    @Override
    public int readByte(int addr) {
        return mem.readByte(addr & 0xffff);
    }

    @Override
    public int readWord(int addr) {
        return readByte(addr) | (readByte(addr + 1) << 8);
    }

    @Override
    public void writeByte(int addr, int value) {
        mem.writeByte(addr & 0xffff, value);
    }

    @Override
    public void writeWord(int addr, int value) {
        writeByte(addr, value & 0xff);
        writeByte(addr + 1, (value >> 8) & 0xff);
    }

    // IBaseDevice: the core passes the full 16-bit port address; the port space masks it.
    @Override
    public int IORead(int port) {
        return io.inPort(port);
    }

    @Override
    public void IOWrite(int port, int value) {
        io.outPort(port, value);
    }

    @Override
    public void reset() {
        core.reset();
    }

    /**
     * Runs one instruction and returns its T-states. A HALT runs again on each call.
     */
    @Override
    public int execute() {
        core.resetTStates();
        core.executeOneInstruction();
        return (int) core.getTStates();
    }

    @Override
    public int getPC() {
        return core.getProgramCounter();
    }

    @Override
    public int getSP() {
        return core.getSP();
    }

    /**
     * CALL nn, CALL cc,nn (11ccc100) and RST n (11nnn111).
     */
    @Override
    public boolean isCall() {
        int op = readByte(getPC());
        return op == 0xcd || (op & 0xc7) == 0xc4 || (op & 0xc7) == 0xc7;
    }

    /**
     * RET, RET cc (11ccc000), RETN (ED 45) and RETI (ED 4D).
     */
    @Override
    public boolean isReturn() {
        int pc = getPC();
        int op = readByte(pc);
        if (op == 0xed) {
            op = readByte(pc + 1);
            return op == 0x45 || op == 0x4d;
        }
        return op == 0xc9 || (op & 0xc7) == 0xc0;
    }

    /**
     * A register of the core, for the register panel. 8-bit registers (A, F, I, R) give 0..0xFF.
     */
    public int getRegisterValue(RegisterNames reg) {
        return core.getRegisterValue(reg);
    }

    @Override
    public int getFrequency() {
        return frequency;
    }

    @Override
    public void setFrequency(int hz) {
        frequency = hz;
    }

    @Override
    public String getProcessorNameShort() {
        return "Z80A";
    }
}
