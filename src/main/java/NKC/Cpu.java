package NKC;

import NKC.memory.AddressSpace;
import NKC.memory.InOutSpace;

/**
 * A processor the emulation runs: memory and ports are handed in, execute() runs one instruction.
 */
public interface Cpu {

    void setAddressSpace(AddressSpace mem);

    void setInOutSpace(InOutSpace io);

    /** True for processors with a separate port space (Z80). */
    boolean hasPorts();

    void reset();

    /** Runs one instruction and returns its clock cycles. */
    int execute();

    int getPC();

    int getSP();

    /** The instruction at PC calls a subroutine. */
    boolean isCall();

    /** The instruction at PC returns from a subroutine. */
    boolean isReturn();

    /** Clock in Hz. */
    int getFrequency();

    void setFrequency(int hz);

    String getProcessorNameShort();
}
