/*
 * Emulates the 68000 one instruction per execute() call: the opcode word at pc is fetched, its top
 * four bits pick a handler, and the handler checks the addressing mode against a category mask,
 * resolves operands into the shared eaKind/eaVal pair, sets flags through add, sub, logicFlags or
 * a BCD helper, and builds the clock count in cycles. Odd word and long accesses throw one reused
 * AddressError, which execute() turns into an address-error frame; other traps go through
 * exception(). a[7] is the active stack pointer, swapped with usp or ssp by setSR.
 */
package m68k;

import NKC.Cpu;
import NKC.memory.AddressSpace;
import NKC.memory.InOutSpace;

/**
 * Motorola MC68000 core: the complete user and supervisor instruction set with all addressing
 * modes, the exceptions of the 68000 (no interrupt input) and clock counts after the timing
 * tables of the programmer's reference manual (effective-address times approximated per mode).
 * <p>
 * Decoding is a switch on the top four opcode bits followed by sub-decoding on bit fields.
 * Sizes are 0 = byte, 1 = word, 2 = long. Values read by size are zero-extended (a long is the
 * full int). Every memory access goes through the {@link AddressSpace} with 24-bit addresses.
 */
public class MC68000 implements Cpu {

    /**
     * Size codes index MSB and MASK directly, so MSB[LONG] is the sign bit of a long and
     * MASK[WORD] keeps the low 16 bits; MASK is long so a long operand can be added or subtracted
     * without losing the carry out of bit 31.
     */
    private static final int BYTE = 0, WORD = 1, LONG = 2;
    private static final int[] MSB = {0x80, 0x8000, 0x80000000};
    private static final long[] MASK = {0xFFL, 0xFFFFL, 0xFFFFFFFFL};
    /**
     * Every access is masked to 24 bits after the alignment check, so 0x01000010 and 0x00000010
     * reach the same memory cell.
     */
    private static final int ADDR_MASK = 0xFFFFFF;

    // Status register bits
    private static final int C = 1, V = 2, Z = 4, N = 8, X = 16;
    /**
     * SR_MASK keeps only trace, supervisor, the three interrupt mask bits and the five condition
     * codes; setSR drops every other bit, so writing 0xFFFF yields 0xA71F.
     */
    private static final int S_BIT = 0x2000, T_BIT = 0x8000;
    private static final int SR_MASK = 0xA71F;

    // Exception vectors
    private static final int VEC_ADDRESS = 3, VEC_ILLEGAL = 4, VEC_ZERO_DIVIDE = 5, VEC_CHK = 6,
            VEC_TRAPV = 7, VEC_PRIVILEGE = 8, VEC_TRACE = 9, VEC_LINE_A = 10, VEC_LINE_F = 11,
            VEC_TRAP = 32;

    /*
     * Addressing mode categories as bit sets over the mode index (see eaIndex): 0 Dn, 1 An,
     * 2 (An), 3 (An)+, 4 -(An), 5 d16(An), 6 d8(An,Xn), 7 abs.W, 8 abs.L, 9 d16(PC),
     * 10 d8(PC,Xn), 11 #imm.
     */
    private static final int EA_ALL = 0xFFF;
    /**
     * Each category has bit i set when mode index i is permitted; EA_DATA_ALT 0x1FD, for example,
     * allows Dn and indices 2 through 8 but not An, the PC-relative modes or an immediate.
     */
    private static final int EA_DATA = EA_ALL & ~2;
    private static final int EA_MEM_ALT = 0x1FC;
    private static final int EA_DATA_ALT = 0x1FD;
    /**
     * Control modes are (An), the two displacement forms, both absolute forms and the two
     * PC-relative forms; EA_CTRL_ALT drops the PC-relative ones.
     */
    private static final int EA_CTRL = 0x7E4;
    private static final int EA_CTRL_ALT = 0x1E4;

    /** Effective-address calculation times per mode index: byte/word and long. */
    private static final int[] EA_TIME_W = {0, 0, 4, 4, 6, 8, 10, 8, 12, 8, 10, 4};
    /**
     * Added by resolve() before the operand is read, with the long table used only for long-sized
     * operands.
     */
    private static final int[] EA_TIME_L = {0, 0, 8, 8, 10, 12, 14, 12, 16, 12, 14, 8};
    /** Times of the control-mode instructions per mode index. */
    private static final int[] LEA_TIME = {0, 0, 4, 0, 0, 8, 12, 8, 12, 8, 12, 0};
    private static final int[] PEA_TIME = {0, 0, 12, 0, 0, 16, 20, 16, 20, 16, 20, 0};
    private static final int[] JMP_TIME = {0, 0, 8, 0, 0, 10, 14, 10, 12, 10, 14, 0};
    private static final int[] JSR_TIME = {0, 0, 16, 0, 0, 18, 22, 18, 20, 18, 22, 0};
    /**
     * These tables give a whole instruction time for modes that skip resolve(); zero entries
     * belong to modes the category check turns away or, in MOVEM_TIME, to modes that add nothing
     * beyond the base and per-register time.
     */
    private static final int[] MOVEM_TIME = {0, 0, 0, 0, 0, 4, 6, 4, 8, 4, 6, 0};

    /** Thrown by a word or long access at an odd address; execute() turns it into exception 3. */
    private static final class AddressError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Filled in by addressError() just before each throw; groupZeroException copies both
         * before pushing anything, because a second fault would overwrite them.
         */
        int address;
        int status;

        /**
         * Suppression and stack traces are switched off, so throwing the one shared instance costs
         * no stack walk.
         */
        AddressError() {
            super(null, null, false, false);
        }
    }

    /**
     * One instance is reused for every address error, so its fields are only valid until the next
     * fault.
     */
    private final AddressError addressError = new AddressError();

    protected AddressSpace mem;
    private final int[] d = new int[8];
    /** a[7] is the active stack pointer; the inactive one is kept in usp or ssp. */
    private final int[] a = new int[8];
    /**
     * Hold whichever stack pointer is not active: usp while in supervisor mode, ssp while in user
     * mode; getUSP and getSSP pick between these and a[7] by the S bit.
     */
    private int usp, ssp;
    /**
     * pc is kept unmasked and may run past 24 bits; getPC and every fetch mask it. sr starts at
     * 0x2700, supervisor with interrupt mask 7.
     */
    private int pc, sr = 0x2700;
    /**
     * The first word of the current instruction; handlers decode their fields from it and the
     * address-error frame stacks it.
     */
    private int opcode;
    /** Address of the instruction being executed. */
    private int ipc;
    /**
     * Clock count of the current instruction: resolve() adds effective-address time, and handlers
     * then either add their base time or, for fixed-time cases, overwrite the total.
     */
    private int cycles;
    /**
     * stopped and halted make execute() idle at 4 cycles per call; traceAllowed is set at the
     * start of each instruction and cleared by trapInstruction so a trapped instruction is not
     * also traced.
     */
    private boolean stopped, halted, traceAllowed;
    /**
     * Only stored and reported here; execute() returns cycle counts, not time.
     */
    private int frequency = 8000000;

    // The resolved effective address: kind and register number, address or immediate value.
    private static final int K_DREG = 0, K_AREG = 1, K_MEM = 2, K_IMM = 3;
    /**
     * Only one operand is resolved at a time, so an instruction with two memory operands must read
     * the first before resolving the second.
     */
    private int eaKind, eaVal;

    // ------------------------------------------------------------------ Cpu interface

    @Override
    public void setAddressSpace(AddressSpace mem) {
        this.mem = mem;
    }

    @Override
    public void setInOutSpace(InOutSpace io) {
        // The 68000 has no port space.
    }

    @Override
    public boolean hasPorts() {
        return false;
    }

    /** SSP from address 0, PC from address 4, supervisor mode, interrupt mask 7, trace off. */
    @Override
    public void reset() {
        // The user stack pointer is saved first, because forcing S below makes a[7] the supervisor
        // pointer and the old user value would otherwise be lost; ssp itself is not touched.
        if ((sr & S_BIT) == 0) usp = a[7];
        sr = 0x2700;
        stopped = false;
        halted = false;
        if (mem != null) {
            // Vector 0 supplies the initial supervisor stack and vector 4 the initial pc; without
            // an address space both keep their old values.
            a[7] = mem.readLong(0);
            pc = mem.readLong(4);
        }
    }

    /** Runs one instruction (or exception) and returns its clock cycles. */
    @Override
    public int execute() {
        // A stopped or halted core fetches nothing and reports the minimum time, so callers keep
        // advancing the clock.
        if (halted || stopped) return 4;
        // Trace is sampled before the instruction runs, so an instruction that sets T is not
        // itself traced and one that clears T still is.
        boolean trace = (sr & T_BIT) != 0;
        traceAllowed = true;
        cycles = 0;
        try {
            // ipc is set before the opcode fetch so the illegal-instruction family can stack the
            // faulting instruction's own address.
            ipc = pc;
            opcode = fetchWord();
            switch (opcode >>> 12) {
                case 0x0: line0(); break;
                case 0x1: move(BYTE); break;
                case 0x2: move(LONG); break;
                case 0x3: move(WORD); break;
                case 0x4: line4(); break;
                case 0x5: line5(); break;
                case 0x6: branch(); break;
                case 0x7: moveq(); break;
                case 0x8: line8(); break;
                case 0x9: addSub(false); break;
                case 0xA: trapInstruction(VEC_LINE_A); break;
                case 0xB: lineB(); break;
                case 0xC: lineC(); break;
                case 0xD: addSub(true); break;
                case 0xE: shift(); break;
                default: trapInstruction(VEC_LINE_F); break;
            }
            // The prefetch of the next instruction faults at once on an odd address.
            if ((pc & 1) != 0) throw addressError(pc, true, true);
            if (trace && traceAllowed) {
                // The trace exception stacks the pc of the next instruction and adds its time on
                // top of the instruction's own.
                exception(VEC_TRACE, pc);
                cycles += 34;
            }
        } catch (AddressError e) {
            // Any address error thrown by a fetch, read, write or the prefetch check lands here;
            // register changes the instruction made before the fault stay in place.
            groupZeroException(e);
        }
        // Instructions that set no time still report 4 cycles.
        return cycles > 0 ? cycles : 4;
    }

    @Override
    public int getPC() {
        // Only the 24 address bits are reported, e.g. a pc of 0x01000400 reads as 0x000400.
        return pc & ADDR_MASK;
    }

    /** The active stack pointer A7. */
    @Override
    public int getSP() {
        return a[7];
    }

    @Override
    public boolean isCall() {
        // Detects JSR (0x4E80 with any mode and register in the low six bits) and BSR with any
        // displacement; peekWord's -1 on an odd pc or missing memory matches neither, so the
        // answer is false.
        int w = peekWord();
        return (w & 0xFFC0) == 0x4E80 || (w & 0xFF00) == 0x6100;
    }

    @Override
    public boolean isReturn() {
        int w = peekWord();
        // RTS, RTR and RTE, compared as exact words.
        return w == 0x4E75 || w == 0x4E77 || w == 0x4E73;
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
        return "68000";
    }

    // ------------------------------------------------------------------ register access for panels

    public int getD(int n) {
        return d[n];
    }

    public int getA(int n) {
        return a[n];
    }

    public int getUSP() {
        // In supervisor mode the user pointer sits in usp; otherwise it is the active a[7].
        return (sr & S_BIT) != 0 ? usp : a[7];
    }

    public int getSSP() {
        return (sr & S_BIT) != 0 ? a[7] : ssp;
    }

    public int getSR() {
        return sr;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isHalted() {
        return halted;
    }

    // ------------------------------------------------------------------ memory helpers

    private int peekWord() {
        // Reads the next opcode word without moving pc or raising an address error, for the call
        // and return checks.
        if (mem == null || (pc & 1) != 0) return -1;
        return mem.readWord(pc & ADDR_MASK) & 0xFFFF;
    }

    private AddressError addressError(int addr, boolean read, boolean program) {
        // Function code: 4 for supervisor, plus 2 for a program fetch or 1 for data; e.g. a
        // supervisor data write gives 5.
        int fc = ((sr & S_BIT) != 0 ? 4 : 0) | (program ? 2 : 1);
        addressError.address = addr;
        // Status word: 0x10 for a read, 0x08 for a non-program access, plus the function code; a
        // supervisor data read at an odd address gives 0x10 | 0x08 | 5 = 0x1D.
        addressError.status = (read ? 0x10 : 0) | (program ? 0 : 0x08) | fc;
        return addressError;
    }

    private int fetchWord() {
        // The check precedes the read so a misaligned pc faults before memory sees the access; pc
        // only advances on success.
        if ((pc & 1) != 0) throw addressError(pc, true, true);
        int w = mem.readWord(pc & ADDR_MASK) & 0xFFFF;
        pc += 2;
        return w;
    }

    private int fetchLong() {
        // Two word fetches, high half first; each checks alignment on its own.
        int hi = fetchWord();
        return (hi << 16) | fetchWord();
    }

    private int read(int addr, int size) {
        // Byte accesses never fault; word and long accesses check the unmasked address, whose low
        // bit equals the masked one.
        if (size == BYTE) return mem.readByte(addr & ADDR_MASK) & 0xFF;
        if ((addr & 1) != 0) throw addressError(addr, true, false);
        if (size == WORD) return mem.readWord(addr & ADDR_MASK) & 0xFFFF;
        return mem.readLong(addr & ADDR_MASK);
    }

    private void write(int addr, int size, int v) {
        if (size == BYTE) {
            mem.writeByte(addr & ADDR_MASK, v & 0xFF);
            return;
        }
        if ((addr & 1) != 0) throw addressError(addr, false, false);
        // The value is cut to the size before the write, so callers may pass full ints.
        if (size == WORD) mem.writeWord(addr & ADDR_MASK, v & 0xFFFF);
        else mem.writeLong(addr & ADDR_MASK, v);
    }

    /**
     * Pushes pre-decrement A7 and pops post-increment it, so A7 points at the most recent item;
     * all use the stack the S bit has made active.
     */
    private void push16(int v) {
        a[7] -= 2;
        write(a[7], WORD, v);
    }

    private void push32(int v) {
        a[7] -= 4;
        write(a[7], LONG, v);
    }

    private int pop16() {
        int v = read(a[7], WORD);
        a[7] += 2;
        return v;
    }

    private int pop32() {
        int v = read(a[7], LONG);
        a[7] += 4;
        return v;
    }

    // ------------------------------------------------------------------ effective addresses

    private static int eaIndex(int mode, int reg) {
        // Maps mode and register to an index 0..12: modes 0-6 map to themselves, mode 7 with
        // register 0-4 to 7-11, and mode 7 with register 5-7 to 12, which no category includes, so
        // such encodings are always rejected.
        return mode < 7 ? mode : (reg <= 4 ? 7 + reg : 12);
    }

    private static boolean allowed(int mode, int reg, int category) {
        // E.g. mode 7 register 4 (#imm) gives index 11, so it passes only categories with bit 11
        // set, such as EA_ALL and EA_DATA.
        return ((category >> eaIndex(mode, reg)) & 1) != 0;
    }

    /** Address step of (An)+ and -(An); A7 keeps word alignment for bytes. */
    private static int step(int size, int reg) {
        // E.g. MOVE.B D0,-(A7) lowers A7 by 2, keeping the stack word aligned.
        return size == LONG ? 4 : (size == WORD || reg == 7) ? 2 : 1;
    }

    private int indexed(int base) {
        // Extension word: bit 15 selects An over Dn, bits 12-14 the register, bit 11 a full long
        // index instead of a sign-extended low word, and the low byte a signed displacement; e.g.
        // 0x1804 gives base + 4 + D1.
        int ext = fetchWord();
        int r = (ext >> 12) & 7;
        int xn = (ext & 0x8000) != 0 ? a[r] : d[r];
        if ((ext & 0x800) == 0) xn = (short) xn;
        return base + (byte) ext + xn;
    }

    /** Address of a control mode (or of (An)+ / -(An) without their side effect). */
    private int controlAddress(int mode, int reg) {
        // Modes 3 and 4 return An unchanged; callers that need the increment or decrement apply it
        // themselves.
        switch (mode) {
            case 2: case 3: case 4: return a[reg];
            case 5: return a[reg] + (short) fetchWord();
            case 6: return indexed(a[reg]);
            default:
                switch (reg) {
                    // Absolute short is sign-extended, so 0x8000 addresses 0xFFFF8000, which masks
                    // to 0xFF8000.
                    case 0: return (short) fetchWord();
                    case 1: return fetchLong();
                    // Java evaluates pc before fetchWord advances it, so the displacement is added
                    // to the address of the extension word itself; indexed(pc) below gets the same
                    // base for the same reason.
                    case 2: return pc + (short) fetchWord();
                    default: return indexed(pc);
                }
        }
    }

    /** Resolves an effective address into eaKind/eaVal, with its side effects and its time. */
    private void resolve(int mode, int reg, int size) {
        int idx = eaIndex(mode, reg);
        // Time is charged up front by mode index, e.g. d16(An) costs 8 for a word and 12 for a
        // long.
        cycles += size == LONG ? EA_TIME_L[idx] : EA_TIME_W[idx];
        switch (mode) {
            case 0: eaKind = K_DREG; eaVal = reg; return;
            case 1: eaKind = K_AREG; eaVal = reg; return;
            case 3:
                // The old An is the operand address; the register advances before the operand is
                // accessed.
                eaVal = a[reg];
                a[reg] += step(size, reg);
                break;
            case 4:
                // Pre-decrement lowers An first and uses the new value, e.g. a long -(A0) with A0
                // = 0x1000 addresses 0x0FFC.
                a[reg] -= step(size, reg);
                eaVal = a[reg];
                break;
            case 7:
                if (reg == 4) {
                    eaKind = K_IMM;
                    // A byte immediate still occupies a full extension word, of which only the low
                    // byte is kept; a long takes two words.
                    eaVal = size == LONG ? fetchLong() : size == WORD ? fetchWord() : fetchWord() & 0xFF;
                    return;
                }
                eaVal = controlAddress(mode, reg);
                break;
            default:
                eaVal = controlAddress(mode, reg);
        }
        eaKind = K_MEM;
    }

    private int readEA(int size) {
        switch (eaKind) {
            // Register operands are cut to the size, so a byte read of D0 = 0x12345678 gives 0x78.
            case K_DREG: return (int) (d[eaVal] & MASK[size]);
            case K_AREG: return (int) (a[eaVal] & MASK[size]);
            // The immediate was already sized when fetched.
            case K_IMM: return eaVal;
            default: return read(eaVal, size);
        }
    }

    private void writeEA(int size, int v) {
        switch (eaKind) {
            case K_DREG: setD(eaVal, size, v); break;
            // An address-register write always replaces all 32 bits, whatever the size.
            case K_AREG: a[eaVal] = v; break;
            default: write(eaVal, size, v);
        }
    }

    private void setD(int r, int size, int v) {
        switch (size) {
            // Byte and word writes leave the upper bits of Dn intact; only long replaces the whole
            // register.
            case BYTE: d[r] = (d[r] & 0xFFFFFF00) | (v & 0xFF); break;
            case WORD: d[r] = (d[r] & 0xFFFF0000) | (v & 0xFFFF); break;
            default: d[r] = v;
        }
    }

    // ------------------------------------------------------------------ flags

    private void setSR(int v) {
        // Masking comes first so unused bits never reach sr. The S comparison uses the old sr, so
        // the outgoing a[7] is saved into its slot and the other pointer loaded before sr changes.
        v &= SR_MASK;
        if (((v ^ sr) & S_BIT) != 0) {
            if ((sr & S_BIT) != 0) {
                ssp = a[7];
                a[7] = usp;
            } else {
                usp = a[7];
                a[7] = ssp;
            }
        }
        sr = v;
    }

    private void setCCR(int ccr) {
        // Keeps the system byte and replaces only the five flag bits; higher bits of ccr are
        // ignored, which MOVE to CCR and RTR rely on.
        sr = (sr & 0xFF00) | (ccr & 0x1F);
    }

    private boolean flag(int f) {
        return (sr & f) != 0;
    }

    /** N and Z from the value, V and C cleared, X kept. */
    private void logicFlags(int v, int size) {
        // X is carried over unchanged; N follows the size's sign bit and Z the masked value.
        int ccr = sr & X;
        if ((v & MSB[size]) != 0) ccr |= N;
        if ((v & MASK[size]) == 0) ccr |= Z;
        setCCR(ccr);
    }

    /** dv + s (+ X for ADDX, whose Z is only cleared); sets X N Z V C. */
    private int add(int s, int dv, int size, boolean extend) {
        long m = MASK[size];
        // Computed in a long so the carry out of the top bit shows as r > m; e.g. byte 0xF0 + 0x20
        // gives r = 0x110, result 0x10, C and X set.
        long r = (dv & m) + (s & m) + (extend && flag(X) ? 1 : 0);
        int res = (int) (r & m);
        int ccr = 0;
        if (r > m) ccr |= C | X;
        // Overflow when both operands share a sign the result lacks: 0x70 + 0x20 gives 0x90, and
        // (s^res)&(dv^res)&0x80 is nonzero.
        if (((s ^ res) & (dv ^ res) & MSB[size]) != 0) ccr |= V;
        if ((res & MSB[size]) != 0) ccr |= N;
        // With extend, a zero result keeps the previous Z and a nonzero one clears it, so a
        // multi-precision chain leaves Z set only if every part was zero.
        if (res == 0) ccr |= extend ? (sr & Z) : Z;
        setCCR(ccr);
        return res;
    }

    /**
     * dv - s (- X for SUBX/NEGX, whose Z is only cleared); sets N Z V C, and X unless compare.
     */
    private int sub(int s, int dv, int size, boolean extend, boolean compare) {
        long m = MASK[size];
        // A negative r means a borrow: byte 0x10 - 0x20 gives r = -0x10, result 0xF0, C set and,
        // unless comparing, X too.
        long r = (dv & m) - (s & m) - (extend && flag(X) ? 1 : 0);
        int res = (int) (r & m);
        // Compares start from the old X so it passes through; other subtractions rebuild X from
        // the borrow.
        int ccr = compare ? sr & X : 0;
        if (r < 0) ccr |= compare ? C : C | X;
        // Overflow when the operands' signs differ and the result's sign differs from the
        // destination's, e.g. byte 0x80 - 0x01 = 0x7F sets V.
        if (((s ^ dv) & (res ^ dv) & MSB[size]) != 0) ccr |= V;
        if ((res & MSB[size]) != 0) ccr |= N;
        if (res == 0) ccr |= extend ? (sr & Z) : Z;
        setCCR(ccr);
        return res;
    }

    private boolean condition(int cc) {
        // cc is the 4-bit condition field: 2-3 unsigned higher and lower-or-same, 4-5 carry, 6-7
        // zero, 8-9 overflow, 10-11 sign, 12-15 the signed comparisons built from N, V and Z.
        switch (cc) {
            // Code 0 is always true and code 1 always false; branch() intercepts 1 as BSR, and
            // DBcc with code 1 always counts down.
            case 0: return true;
            case 1: return false;
            case 2: return !flag(C) && !flag(Z);
            case 3: return flag(C) || flag(Z);
            case 4: return !flag(C);
            case 5: return flag(C);
            case 6: return !flag(Z);
            case 7: return flag(Z);
            case 8: return !flag(V);
            case 9: return flag(V);
            case 10: return !flag(N);
            case 11: return flag(N);
            case 12: return flag(N) == flag(V);
            case 13: return flag(N) != flag(V);
            case 14: return !flag(Z) && flag(N) == flag(V);
            default: return flag(Z) || flag(N) != flag(V);
        }
    }

    // ------------------------------------------------------------------ exceptions

    /** Group 1/2 exception: supervisor mode, trace off, push PC and old SR, jump via the vector. */
    private void exception(int vector, int stackedPC) {
        // The old sr is captured before S is forced, and setSR switches to the supervisor stack
        // before the pushes, so the frame always lands there.
        int old = sr;
        setSR((sr | S_BIT) & ~T_BIT);
        push32(stackedPC);
        push16(old);
        // The vector table holds longs at vector * 4, e.g. vector 32 (TRAP #0) is read from 0x80.
        pc = read(vector << 2, LONG);
        stopped = false;
    }

    /** Address error: 14-byte frame; a second address error on the way halts the processor. */
    private void groupZeroException(AddressError e) {
        // Copied first because the shared AddressError would be overwritten if a push faults.
        int address = e.address, status = e.status;
        try {
            int old = sr;
            setSR((sr | S_BIT) & ~T_BIT);
            // Frame from high to low address: pc, old sr, opcode word, fault address, status word,
            // 14 bytes in all with the status word on top.
            push32(pc);
            push16(old);
            push16(opcode);
            push32(address);
            push16(status);
            pc = read(VEC_ADDRESS << 2, LONG);
            cycles = 50;
        } catch (AddressError e2) {
            // A fault while building the frame or reading vector 3 stops the core; execute() then
            // returns 4 until reset() clears halted.
            halted = true;
            cycles = 4;
        }
    }

    private void illegal() {
        trapInstruction(VEC_ILLEGAL);
    }

    /** Illegal, line A/F, privilege violation: the stacked PC is the faulting instruction's. */
    private void trapInstruction(int vector) {
        // ipc is stacked so a handler can inspect or skip the instruction that caused the trap;
        // the fixed 34 cycles replace any time already counted.
        exception(vector, ipc);
        cycles = 34;
        // Clearing traceAllowed suppresses the trace exception for this instruction.
        traceAllowed = false;
    }

    private boolean supervisor() {
        // On failure the privilege-violation trap has already been taken, so each caller returns
        // at once without touching operands.
        if ((sr & S_BIT) != 0) return true;
        trapInstruction(VEC_PRIVILEGE);
        return false;
    }

    // ------------------------------------------------------------------ line 0: immediate, bits, MOVEP

    private void line0() {
        int op = opcode, mode = (op >> 3) & 7, reg = op & 7;
        // Bit 8 set marks the bit operations whose bit number is the whole register named in bits
        // 9-11, or MOVEP when the mode field is 1.
        if ((op & 0x100) != 0) {
            if (mode == 1) movep();
            else bitOp((op >> 6) & 3, d[(op >> 9) & 7], false);
            return;
        }
        // kind is bits 9-11: 0 ORI, 1 ANDI, 2 SUBI, 3 ADDI, 4 bit ops with an immediate bit
        // number, 5 EORI, 6 CMPI; 7 has no instruction here.
        int kind = (op >> 9) & 7, size = (op >> 6) & 3;
        if (kind == 4) {
            if (size == 0) {
                // BTST with an immediate bit number may not also take an immediate operand, so
                // index 11 is removed from EA_DATA; bitOp's own check would let it through.
                if (!allowed(mode, reg, EA_DATA & ~(1 << 11))) {
                    illegal();
                    return;
                }
            }
            // The bit-number word is fetched before bitOp resolves the operand, because it
            // precedes the operand's extension words in the instruction stream.
            bitOp(size, fetchWord() & 0xFF, true);
            return;
        }
        if (kind == 7 || size == 3) {
            illegal();
            return;
        }
        // Mode 7 register 4 with ORI, ANDI or EORI names CCR (byte) or SR (word) rather than an
        // immediate operand.
        if (mode == 7 && reg == 4 && (kind == 0 || kind == 1 || kind == 5)) {
            immediateToSR(kind, size);
            return;
        }
        if (!allowed(mode, reg, EA_DATA_ALT)) {
            illegal();
            return;
        }
        // The immediate comes before the destination's extension words, so it is fetched before
        // resolve(); a byte immediate keeps only the low byte of its word.
        int imm = size == LONG ? fetchLong() : (int) (fetchWord() & MASK[size]);
        resolve(mode, reg, size);
        int v = readEA(size);
        int r;
        switch (kind) {
            case 0: r = v | imm; logicFlags(r, size); break;
            case 1: r = v & imm; logicFlags(r, size); break;
            case 2: r = sub(imm, v, size, false, false); break;
            case 3: r = add(imm, v, size, false); break;
            case 5: r = v ^ imm; logicFlags(r, size); break;
            default: // CMPI
                // CMPI sets flags only and keeps X; nothing is written back.
                sub(imm, v, size, false, true);
                cycles += eaKind == K_DREG ? (size == LONG ? 14 : 8) : (size == LONG ? 12 : 8);
                return;
        }
        writeEA(size, r);
        cycles += eaKind == K_DREG ? (size == LONG ? 16 : 8) : (size == LONG ? 20 : 12);
    }

    /** ORI, ANDI, EORI to CCR (byte) and to SR (word, privileged). */
    private void immediateToSR(int kind, int size) {
        if (size == LONG) {
            illegal();
            return;
        }
        // Only the SR form is privileged, and the check comes before the immediate word is
        // fetched.
        if (size == WORD && !supervisor()) return;
        int imm = fetchWord();
        // For CCR only the low byte is combined, and setCCR keeps just its five flag bits; e.g.
        // ANDI #0,CCR clears X N Z V C but leaves the system byte.
        int v = size == BYTE ? sr & 0xFF : sr;
        int r = kind == 0 ? v | imm : kind == 1 ? v & imm : v ^ imm;
        if (size == BYTE) setCCR(r);
        else setSR(r);
        cycles = 20;
    }

    /** BTST, BCHG, BCLR, BSET: bit number modulo 32 on Dn (long), modulo 8 in memory (byte). */
    private void bitOp(int type, int bit, boolean immediate) {
        int mode = (opcode >> 3) & 7, reg = opcode & 7;
        if (!allowed(mode, reg, type == 0 ? EA_DATA : EA_DATA_ALT)) {
            illegal();
            return;
        }
        if (mode == 0) {
            // Register operands are 32 bits wide, so bit numbers wrap modulo 32, e.g. bit 35 tests
            // bit 3.
            int m = 1 << (bit & 31);
            int v = d[reg];
            // Z becomes the inverse of the tested bit, taken before any change; the other four
            // flags are kept.
            setCCR((v & m) == 0 ? (sr & 0x1F) | Z : (sr & 0x1F) & ~Z);
            switch (type) {
                case 1: d[reg] = v ^ m; break;
                case 2: d[reg] = v & ~m; break;
                case 3: d[reg] = v | m; break;
                default: break;
            }
            // Register forms have fixed times, plus 4 when an immediate bit-number word was
            // fetched.
            cycles = (type == 0 ? 6 : type == 2 ? 10 : 8) + (immediate ? 4 : 0);
            return;
        }
        // Memory operands are single bytes, so bit 10 tests bit 2.
        int m = 1 << (bit & 7);
        resolve(mode, reg, BYTE);
        int v = readEA(BYTE);
        setCCR((v & m) == 0 ? (sr & 0x1F) | Z : (sr & 0x1F) & ~Z);
        switch (type) {
            case 1: writeEA(BYTE, v ^ m); break;
            case 2: writeEA(BYTE, v & ~m); break;
            case 3: writeEA(BYTE, v | m); break;
            default: break;
        }
        cycles += (type == 0 ? 4 : 8) + (immediate ? 4 : 0);
    }

    /** MOVEP: bytes at every other address, high byte first. */
    private void movep() {
        int dx = (opcode >> 9) & 7;
        // The base is An plus a signed displacement; byte accesses never raise an address error,
        // so an odd base works.
        int addr = a[opcode & 7] + (short) fetchWord();
        // Bits 6-7: 0 word and 1 long from memory, 2 word and 3 long to memory; no flags change.
        switch ((opcode >> 6) & 3) {
            case 0:
                setD(dx, WORD, (read(addr, BYTE) << 8) | read(addr + 2, BYTE));
                cycles = 16;
                break;
            case 1:
                // E.g. bytes 0x12, 0x34, 0x56, 0x78 at addr, addr+2, addr+4, addr+6 give
                // 0x12345678.
                d[dx] = (read(addr, BYTE) << 24) | (read(addr + 2, BYTE) << 16)
                        | (read(addr + 4, BYTE) << 8) | read(addr + 6, BYTE);
                cycles = 24;
                break;
            case 2:
                write(addr, BYTE, d[dx] >> 8);
                write(addr + 2, BYTE, d[dx]);
                cycles = 16;
                break;
            default:
                write(addr, BYTE, d[dx] >> 24);
                write(addr + 2, BYTE, d[dx] >> 16);
                write(addr + 4, BYTE, d[dx] >> 8);
                write(addr + 6, BYTE, d[dx]);
                cycles = 24;
        }
    }

    // ------------------------------------------------------------------ lines 1-3: MOVE, MOVEA

    private void move(int size) {
        // The destination field swaps its halves: mode in bits 6-8, register in bits 9-11, the
        // reverse of the source order.
        int op = opcode, sm = (op >> 3) & 7, sreg = op & 7, dm = (op >> 6) & 7, dreg = (op >> 9) & 7;
        // Byte moves cannot use An on either side.
        if (!allowed(sm, sreg, EA_ALL) || (size == BYTE && (sm == 1 || dm == 1))) {
            illegal();
            return;
        }
        if (dm == 1) {
            resolve(sm, sreg, size);
            int v = readEA(size);
            // MOVEA sign-extends a word into all 32 bits and leaves the flags alone, e.g. 0x8000
            // becomes 0xFFFF8000.
            a[dreg] = size == WORD ? (short) v : v;
            cycles += 4;
            return;
        }
        if (!allowed(dm, dreg, EA_DATA_ALT)) {
            illegal();
            return;
        }
        // The source is resolved and read before the destination is resolved, so its extension
        // words are consumed first and its (An)+ or -(An) step happens before the destination's.
        resolve(sm, sreg, size);
        int v = readEA(size);
        resolve(dm, dreg, size);
        // Flags are set from the source value before the write.
        logicFlags(v, size);
        writeEA(size, v);
        cycles += dm == 4 ? 2 : 4;
    }

    private void moveq() {
        // Bit 8 must be clear for MOVEQ.
        if ((opcode & 0x100) != 0) {
            illegal();
            return;
        }
        // The low byte is sign-extended to 32 bits, e.g. 0xFF gives -1 with N set.
        int v = (byte) opcode;
        d[(opcode >> 9) & 7] = v;
        logicFlags(v, LONG);
        cycles = 4;
    }

    // ------------------------------------------------------------------ line 4: miscellaneous

    private void line4() {
        int op = opcode, mode = (op >> 3) & 7, reg = op & 7;
        // With bit 8 set only LEA (bits 6-8 = 7) and CHK (bits 6-8 = 6) exist.
        if ((op & 0x100) != 0) {
            if ((op & 0x1C0) == 0x1C0) lea(mode, reg);
            else if ((op & 0x1C0) == 0x180) chk(mode, reg);
            else illegal();
            return;
        }
        int size = (op >> 6) & 3;
        // Bits 9-11 choose the group; size 3 in groups 0, 2 and 3 selects the SR and CCR moves
        // instead of NEGX, NEG and NOT.
        switch ((op >> 9) & 7) {
            case 0:
                if (size == 3) moveFromSR(mode, reg);
                else unary(0, size, mode, reg);
                break;
            case 1:
                if (size == 3) illegal();
                else unary(1, size, mode, reg);
                break;
            case 2:
                if (size == 3) moveToSR(mode, reg, false);
                else unary(2, size, mode, reg);
                break;
            case 3:
                if (size == 3) moveToSR(mode, reg, true);
                else unary(3, size, mode, reg);
                break;
            case 4:
                // NBCD for size 0, SWAP or PEA for size 1, EXT with mode 0 or MOVEM to memory
                // otherwise, size 3 meaning long.
                if (size == 0) nbcd(mode, reg);
                else if (size == 1) {
                    if (mode == 0) swap(reg);
                    else pea(mode, reg);
                } else if (mode == 0) ext(size, reg);
                else movemToMemory(size == 3 ? LONG : WORD, mode, reg);
                break;
            case 5:
                // 0x4AFC is the dedicated illegal opcode; other size-3 encodings in this group are
                // TAS.
                if (size != 3) tst(size, mode, reg);
                else if (op == 0x4AFC) illegal();
                else tas(mode, reg);
                break;
            case 6:
                if (size >= 2) movemToRegisters(size == 3 ? LONG : WORD, mode, reg);
                else illegal();
                break;
            default:
                // JSR, JMP, or the 0x4E40..0x4E7F group for size 1.
                if (size == 2) jsr(mode, reg);
                else if (size == 3) jmp(mode, reg);
                else if (size == 1) line4E(op & 0x3F);
                else illegal();
        }
    }

    /** The 0x4E40..0x4E7F group. */
    private void line4E(int low) {
        int reg = low & 7;
        // Bits 3-5 of the low six bits: 0-1 TRAP, 2 LINK, 3 UNLK, 4-5 USP moves, 6 the single-word
        // instructions, 7 none.
        switch (low >> 3) {
            case 0: case 1: // TRAP #n
                // TRAP #n uses vectors 32..47 and stacks the address after the TRAP, so the
                // handler returns past it.
                exception(VEC_TRAP + (low & 15), pc);
                cycles = 34;
                return;
            case 2: { // LINK
                int disp = (short) fetchWord();
                // An is pushed before it receives the new stack pointer, then the signed
                // displacement reserves space, e.g. LINK A6,#-8 leaves A6 pointing at the saved A6
                // and A7 8 bytes below it.
                push32(a[reg]);
                a[reg] = a[7];
                a[7] += disp;
                cycles = 16;
                return;
            }
            case 3: // UNLK
                // SP is set from An first, so the pop reads the value LINK saved.
                a[7] = a[reg];
                a[reg] = pop32();
                cycles = 12;
                return;
            case 4: // MOVE An,USP
                if (!supervisor()) return;
                // Writes the saved user pointer directly; only reachable in supervisor mode, where
                // a[7] is the supervisor stack.
                usp = a[reg];
                cycles = 4;
                return;
            case 5: // MOVE USP,An
                if (!supervisor()) return;
                a[reg] = usp;
                cycles = 4;
                return;
            case 6:
                break;
            default:
                illegal();
                return;
        }
        switch (reg) {
            case 0: // RESET: external devices only
                if (!supervisor()) return;
                cycles = 132;
                break;
            case 1: // NOP
                cycles = 4;
                break;
            case 2: { // STOP
                if (!supervisor()) return;
                int v = fetchWord();
                // The new SR may drop to user mode; with stopped set, execute() does nothing
                // further until reset() clears it.
                setSR(v);
                stopped = true;
                cycles = 4;
                break;
            }
            case 3: { // RTE
                if (!supervisor()) return;
                // SR and pc are read before A7 moves, and A7 moves before setSR, because setSR may
                // switch to the user stack and the 6-byte pop must apply to the supervisor one.
                int newSR = read(a[7], WORD);
                int newPC = read(a[7] + 2, LONG);
                a[7] += 6;
                setSR(newSR);
                pc = newPC;
                cycles = 20;
                break;
            }
            case 5: // RTS
                pc = pop32();
                cycles = 16;
                break;
            case 6: // TRAPV
                // TRAPV stacks the following address and traps only when V is set.
                if (flag(V)) {
                    exception(VEC_TRAPV, pc);
                    cycles = 34;
                } else cycles = 4;
                break;
            case 7: { // RTR
                // The popped word's upper byte is ignored; only the five flags are restored, then
                // the return address.
                int ccr = pop16();
                setCCR(ccr);
                pc = pop32();
                cycles = 20;
                break;
            }
            default:
                illegal();
        }
    }

    /** NEGX (0), CLR (1), NEG (2), NOT (3). */
    private void unary(int kind, int size, int mode, int reg) {
        if (!allowed(mode, reg, EA_DATA_ALT)) {
            illegal();
            return;
        }
        resolve(mode, reg, size);
        int v = readEA(size);
        int r;
        switch (kind) {
            // NEGX is 0 - v - X with the extend rule for Z; NEG is 0 - v. CLR still resolves and
            // reads the operand before writing zero.
            case 0: r = sub(v, 0, size, true, false); break;
            case 1: r = 0; logicFlags(0, size); break;
            case 2: r = sub(v, 0, size, false, false); break;
            default: r = ~v; logicFlags(r, size);
        }
        writeEA(size, r);
        cycles += eaKind == K_DREG ? (size == LONG ? 6 : 4) : (size == LONG ? 12 : 8);
    }

    private void moveFromSR(int mode, int reg) {
        if (!allowed(mode, reg, EA_DATA_ALT)) {
            illegal();
            return;
        }
        resolve(mode, reg, WORD);
        // The whole SR word is stored, system byte included.
        writeEA(WORD, sr);
        cycles += eaKind == K_DREG ? 6 : 8;
    }

    /** MOVE to CCR, or MOVE to SR (privileged); both read a word. */
    private void moveToSR(int mode, int reg, boolean whole) {
        if (!allowed(mode, reg, EA_DATA)) {
            illegal();
            return;
        }
        // Privilege is checked before resolve(), so a violation consumes no extension words and
        // changes no address register.
        if (whole && !supervisor()) return;
        resolve(mode, reg, WORD);
        int v = readEA(WORD);
        // MOVE to CCR reads a word but only its five low bits reach the flags.
        if (whole) setSR(v);
        else setCCR(v);
        cycles += 12;
    }

    private void nbcd(int mode, int reg) {
        if (!allowed(mode, reg, EA_DATA_ALT)) {
            illegal();
            return;
        }
        resolve(mode, reg, BYTE);
        // NBCD is decimal 0 - v - X, done by sbcd with dv = 0.
        writeEA(BYTE, sbcd(readEA(BYTE), 0));
        cycles += eaKind == K_DREG ? 6 : 8;
    }

    private void swap(int reg) {
        // Swaps the halves, e.g. 0x12345678 becomes 0x56781234; flags come from all 32 bits.
        int v = (d[reg] >>> 16) | (d[reg] << 16);
        d[reg] = v;
        logicFlags(v, LONG);
        cycles = 4;
    }

    /** EXT.W (size 2) and EXT.L (size 3). */
    private void ext(int size, int reg) {
        if (size == 2) {
            // EXT.W sign-extends the low byte into the low word and leaves the upper word; EXT.L
            // sign-extends the low word into all 32 bits.
            setD(reg, WORD, (byte) d[reg]);
            logicFlags(d[reg], WORD);
        } else {
            d[reg] = (short) d[reg];
            logicFlags(d[reg], LONG);
        }
        cycles = 4;
    }

    private void tst(int size, int mode, int reg) {
        if (!allowed(mode, reg, EA_DATA_ALT)) {
            illegal();
            return;
        }
        resolve(mode, reg, size);
        // TST only sets flags; V and C are cleared and X kept by logicFlags.
        logicFlags(readEA(size), size);
        cycles += 4;
    }

    private void tas(int mode, int reg) {
        if (!allowed(mode, reg, EA_DATA_ALT)) {
            illegal();
            return;
        }
        resolve(mode, reg, BYTE);
        int v = readEA(BYTE);
        // Flags reflect the byte before bit 7 is set.
        logicFlags(v, BYTE);
        writeEA(BYTE, v | 0x80);
        cycles += eaKind == K_DREG ? 4 : 10;
    }

    private void lea(int mode, int reg) {
        if (!allowed(mode, reg, EA_CTRL)) {
            illegal();
            return;
        }
        // LEA and the other control instructions call controlAddress directly, skipping resolve(),
        // so their whole time comes from their table.
        a[(opcode >> 9) & 7] = controlAddress(mode, reg);
        cycles = LEA_TIME[eaIndex(mode, reg)];
    }

    private void pea(int mode, int reg) {
        if (!allowed(mode, reg, EA_CTRL)) {
            illegal();
            return;
        }
        push32(controlAddress(mode, reg));
        cycles = PEA_TIME[eaIndex(mode, reg)];
    }

    private void jmp(int mode, int reg) {
        if (!allowed(mode, reg, EA_CTRL)) {
            illegal();
            return;
        }
        pc = controlAddress(mode, reg);
        cycles = JMP_TIME[eaIndex(mode, reg)];
    }

    private void jsr(int mode, int reg) {
        if (!allowed(mode, reg, EA_CTRL)) {
            illegal();
            return;
        }
        // The target is computed before pc is pushed, so a mode based on A7 uses the stack pointer
        // as it was before the push, and PC-relative modes use the extension word's address.
        int target = controlAddress(mode, reg);
        push32(pc);
        pc = target;
        cycles = JSR_TIME[eaIndex(mode, reg)];
    }

    /** CHK.W: trap 6 if Dn &lt; 0 (N set) or Dn &gt; bound (N cleared). */
    private void chk(int mode, int reg) {
        if (!allowed(mode, reg, EA_DATA)) {
            illegal();
            return;
        }
        resolve(mode, reg, WORD);
        // Both the bound and the low word of Dn are compared as signed words, e.g. Dn = 0xFFFF is
        // -1 and traps with N set.
        int bound = (short) readEA(WORD);
        int v = (short) d[(opcode >> 9) & 7];
        cycles += 10;
        if (v < 0 || v > bound) {
            // Only N is decided here: set for a negative Dn, cleared for one above the bound; the
            // other flags keep their values.
            setCCR(v < 0 ? (sr & 0x1F) | N : (sr & 0x1F) & ~N);
            // The stacked pc is the address after CHK.
            exception(VEC_CHK, pc);
            cycles += 30;
        }
    }

    private int getRegister(int i) {
        // Index 0-7 is D0-D7 and 8-15 is A0-A7, the MOVEM mask order.
        return i < 8 ? d[i] : a[i - 8];
    }

    private void movemToMemory(int size, int mode, int reg) {
        // Control alterable modes plus -(An); (An)+ is not accepted for stores.
        if (!allowed(mode, reg, EA_CTRL_ALT | (1 << 4))) {
            illegal();
            return;
        }
        int mask = fetchWord();
        int bytes = size == LONG ? 4 : 2, n = 0;
        if (mode == 4) {
            // The mask is reversed: bit 0 is A7, bit 15 is D0; registers are stored from A7 down.
            int addr = a[reg];
            // E.g. mask 0x8001 long with -(A7): bit 0 stores A7 at A7-4, then bit 15 stores D0 at
            // A7-8. The stored A7 is its value before the instruction, because a[reg] is only
            // updated after the loop.
            for (int i = 0; i < 16; i++) {
                if ((mask & (1 << i)) != 0) {
                    addr -= bytes;
                    write(addr, size, getRegister(15 - i));
                    n++;
                }
            }
            a[reg] = addr;
        } else {
            int addr = controlAddress(mode, reg);
            for (int i = 0; i < 16; i++) {
                if ((mask & (1 << i)) != 0) {
                    // Other modes store D0 first at the lowest address, counting upward.
                    write(addr, size, getRegister(i));
                    addr += bytes;
                    n++;
                }
            }
        }
        // Each register costs 2 cycles per word moved: three longs add 3 * 4 * 2 = 24 to the base
        // of 8.
        cycles = 8 + MOVEM_TIME[eaIndex(mode, reg)] + n * bytes * 2;
    }

    private void movemToRegisters(int size, int mode, int reg) {
        // Control modes plus (An)+; -(An) is not accepted for loads.
        if (!allowed(mode, reg, EA_CTRL | (1 << 3))) {
            illegal();
            return;
        }
        int mask = fetchWord();
        int bytes = size == LONG ? 4 : 2, n = 0;
        // (An)+ starts at An without a side effect; the register is updated once after the loop.
        int addr = mode == 3 ? a[reg] : controlAddress(mode, reg);
        for (int i = 0; i < 16; i++) {
            if ((mask & (1 << i)) != 0) {
                int v = read(addr, size);
                // Word loads are sign-extended into all 32 bits, data registers included.
                if (size == WORD) v = (short) v;
                if (i < 8) d[i] = v;
                else a[i - 8] = v;
                addr += bytes;
                n++;
            }
        }
        // If An is itself in the list, this write-back replaces the value just loaded into it.
        if (mode == 3) a[reg] = addr;
        // The base here is 12 instead of the store's 8.
        cycles = 12 + MOVEM_TIME[eaIndex(mode, reg)] + n * bytes * 2;
    }

    // ------------------------------------------------------------------ line 5: ADDQ, SUBQ, Scc, DBcc

    private void line5() {
        int op = opcode, mode = (op >> 3) & 7, reg = op & 7, size = (op >> 6) & 3;
        if (size == 3) {
            // Size 3 selects Scc and DBcc; bits 8-11 hold the condition.
            int cc = (op >> 8) & 15;
            if (mode == 1) {
                // The displacement is always fetched, so pc is past it whether or not the loop
                // branches.
                int disp = (short) fetchWord();
                // A true condition ends the loop without touching the counter.
                if (condition(cc)) {
                    cycles = 12;
                    return;
                }
                // Only the low word of Dn counts: a count of 2 becomes 1 and branches, while 0
                // wraps to 0xFFFF and falls through, so the loop body runs Dn + 1 times.
                int count = (d[reg] - 1) & 0xFFFF;
                setD(reg, WORD, count);
                if (count != 0xFFFF) {
                    // The target is relative to the displacement word at ipc + 2.
                    pc = ipc + 2 + disp;
                    cycles = 10;
                } else cycles = 14;
                return;
            }
            if (!allowed(mode, reg, EA_DATA_ALT)) {
                illegal();
                return;
            }
            // Scc stores the byte 0xFF when the condition holds and 0 otherwise.
            boolean t = condition(cc);
            resolve(mode, reg, BYTE);
            writeEA(BYTE, t ? 0xFF : 0);
            cycles += eaKind == K_DREG ? (t ? 6 : 4) : 8;
            return;
        }
        int q = (op >> 9) & 7;
        // The 3-bit immediate encodes 1 to 8, with 0 meaning 8.
        if (q == 0) q = 8;
        boolean subtract = (op & 0x100) != 0;
        if (mode == 1) {
            if (size == BYTE) {
                illegal();
                return;
            }
            // On An the whole register changes, whatever the size, and no flags are affected; byte
            // size is refused.
            a[reg] += subtract ? -q : q;
            cycles = 8;
            return;
        }
        if (!allowed(mode, reg, EA_DATA_ALT)) {
            illegal();
            return;
        }
        resolve(mode, reg, size);
        int v = readEA(size);
        writeEA(size, subtract ? sub(q, v, size, false, false) : add(q, v, size, false));
        cycles += eaKind == K_DREG ? (size == LONG ? 8 : 4) : (size == LONG ? 12 : 8);
    }

    // ------------------------------------------------------------------ line 6: Bcc, BRA, BSR

    private void branch() {
        int cc = (opcode >> 8) & 15;
        // base is the address just after the opcode, captured before a word displacement is
        // fetched, so displacements count from ipc + 2, e.g. 0x6004 at 0x1000 jumps to 0x1006.
        int base = pc;
        int disp = (byte) opcode;
        // An 8-bit displacement of 0 means a 16-bit displacement word follows.
        boolean wordDisp = disp == 0;
        if (wordDisp) disp = (short) fetchWord();
        // Condition 1 is reused as BSR, which pushes the address after the whole instruction.
        if (cc == 1) {
            push32(pc);
            pc = base + disp;
            cycles = 18;
        } else if (condition(cc)) {
            pc = base + disp;
            cycles = 10;
        } else cycles = wordDisp ? 12 : 8;
    }

    // ------------------------------------------------------------------ lines 8, C: OR, AND, DIV, MUL, BCD, EXG

    private void line8() {
        // Opmode 3 is DIVU, 7 DIVS, and opmode 4 with mode 0 or 1 is SBCD; the rest is OR.
        int opm = (opcode >> 6) & 7;
        if (opm == 3) divu();
        else if (opm == 7) divs();
        else if ((opcode & 0x1F0) == 0x100) bcdOp(false);
        else logicOp(0);
    }

    private void lineC() {
        int op = opcode, opm = (op >> 6) & 7;
        // MULU and MULS use opmodes 3 and 7; ABCD and the three EXG forms have fixed patterns in
        // bits 3-8; everything else is AND.
        if (opm == 3 || opm == 7) mul(opm == 7);
        else if ((op & 0x1F0) == 0x100) bcdOp(true);
        else if ((op & 0x1F8) == 0x140) exg(d, (op >> 9) & 7, d, op & 7);
        else if ((op & 0x1F8) == 0x148) exg(a, (op >> 9) & 7, a, op & 7);
        else if ((op & 0x1F8) == 0x188) exg(d, (op >> 9) & 7, a, op & 7);
        else logicOp(1);
    }

    private void exg(int[] rx, int x, int[] ry, int y) {
        int t = rx[x];
        rx[x] = ry[y];
        ry[y] = t;
        cycles = 6;
    }

    /** OR (0), AND (1), EOR (2) between Dn and an effective address, either direction. */
    private void logicOp(int kind) {
        int op = opcode, mode = (op >> 3) & 7, reg = op & 7, dn = (op >> 9) & 7, size = (op >> 6) & 3;
        // toEA is bit 8: set writes to the effective address, clear writes Dn.
        boolean toEA = (op & 0x100) != 0;
        // OR and AND toward the effective address take memory alterable modes; EOR, which has only
        // this direction, also takes Dn. Reading into Dn accepts any data mode.
        if (!allowed(mode, reg, toEA ? (kind == 2 ? EA_DATA_ALT : EA_MEM_ALT) : EA_DATA)) {
            illegal();
            return;
        }
        resolve(mode, reg, size);
        int v = readEA(size), r;
        switch (kind) {
            case 0: r = v | d[dn]; break;
            case 1: r = v & d[dn]; break;
            default: r = v ^ d[dn];
        }
        logicFlags(r, size);
        if (toEA) {
            writeEA(size, r);
            if (eaKind == K_DREG) cycles += size == LONG ? 8 : 4;
            else cycles += size == LONG ? 12 : 8;
        } else {
            // Only the low size bits of Dn change.
            setD(dn, size, r);
            cycles += size != LONG ? 4 : (eaKind == K_MEM ? 6 : 8);
        }
    }

    private void mul(boolean signed) {
        int mode = (opcode >> 3) & 7, reg = opcode & 7, dn = (opcode >> 9) & 7;
        if (!allowed(mode, reg, EA_DATA)) {
            illegal();
            return;
        }
        resolve(mode, reg, WORD);
        int s = readEA(WORD);
        int r;
        if (signed) {
            // Both operands are low words, signed here and unsigned below, and the 32-bit product
            // fills Dn.
            r = (short) s * (short) d[dn];
            int bits = s << 1;
            // Time rises 2 per 01 or 10 pair in the source with a zero appended below: source
            // 0x0005 gives bits 0x000A, xor with 0x0005 is 0x000F, four pairs, 46 cycles plus
            // operand time.
            cycles += 38 + 2 * Integer.bitCount((bits ^ (bits >> 1)) & 0xFFFF);
        } else {
            r = s * (d[dn] & 0xFFFF);
            // Time rises 2 per set source bit, e.g. 0x0005 gives 42 cycles plus operand time.
            cycles += 38 + 2 * Integer.bitCount(s);
        }
        d[dn] = r;
        logicFlags(r, LONG);
    }

    private void divu() {
        int mode = (opcode >> 3) & 7, reg = opcode & 7, dn = (opcode >> 9) & 7;
        if (!allowed(mode, reg, EA_DATA)) {
            illegal();
            return;
        }
        resolve(mode, reg, WORD);
        long s = readEA(WORD);
        // A zero divisor traps before Dn or any flag but C changes.
        if (s == 0) {
            zeroDivide();
            return;
        }
        long dividend = d[dn] & 0xFFFFFFFFL;
        long q = dividend / s;
        // A quotient over 16 bits sets V, clears C and leaves Dn untouched.
        if (q > 0xFFFF) {
            setCCR((sr & (X | N | Z)) | V);
            cycles += 10;
            return;
        }
        long rem = dividend % s;
        // Remainder goes to the high word and quotient to the low, e.g. 100 / 7 gives 0x0002000E.
        d[dn] = (int) ((rem << 16) | q);
        // N and Z come from the 16-bit quotient.
        logicFlags((int) q, WORD);
        cycles += 140;
    }

    private void divs() {
        int mode = (opcode >> 3) & 7, reg = opcode & 7, dn = (opcode >> 9) & 7;
        if (!allowed(mode, reg, EA_DATA)) {
            illegal();
            return;
        }
        resolve(mode, reg, WORD);
        long s = (short) readEA(WORD);
        if (s == 0) {
            zeroDivide();
            return;
        }
        // Long arithmetic avoids Java's int overflow: 0x80000000 / -1 yields 2147483648, which the
        // range check turns into V.
        long dividend = d[dn];
        long q = dividend / s;
        if (q < -32768 || q > 32767) {
            setCCR((sr & (X | N | Z)) | V);
            cycles += 16;
            return;
        }
        // Java truncates toward zero and gives the remainder the dividend's sign, e.g. -7 / 2
        // stores quotient 0xFFFD and remainder 0xFFFF.
        long rem = dividend % s;
        d[dn] = (int) ((rem << 16) | (q & 0xFFFF));
        logicFlags((int) q, WORD);
        cycles += 158;
    }

    private void zeroDivide() {
        // C is cleared and the exception stacks the address after the division.
        setCCR(sr & ~C);
        exception(VEC_ZERO_DIVIDE, pc);
        cycles += 38;
    }

    /** ABCD / SBCD, Dy,Dx or -(Ay),-(Ax). */
    private void bcdOp(boolean addition) {
        // rx (bits 0-2) is the source and ry (bits 9-11) the destination.
        int rx = opcode & 7, ry = (opcode >> 9) & 7;
        if ((opcode & 8) == 0) {
            int s = d[rx] & 0xFF, v = d[ry] & 0xFF;
            setD(ry, BYTE, addition ? abcd(s, v) : sbcd(s, v));
            cycles = 6;
        } else {
            // The source is pre-decremented and read before the destination, with A7 stepping by
            // 2.
            a[rx] -= step(BYTE, rx);
            int s = read(a[rx], BYTE);
            a[ry] -= step(BYTE, ry);
            int v = read(a[ry], BYTE);
            write(a[ry], BYTE, addition ? abcd(s, v) : sbcd(s, v));
            cycles = 18;
        }
    }

    /** Decimal dv + s + X; Z only cleared, N and V as the binary result gives them (undefined). */
    private int abcd(int s, int dv) {
        // E.g. 0x19 + 0x28: lo = 17, binary = 0x41, lo > 9 adds 6 for 0x47. 0x99 + 0x01 reaches
        // 0xA0, above 0x99, so 0x60 is added and the result is 0x00 with carry.
        int lo = (s & 0x0F) + (dv & 0x0F) + (flag(X) ? 1 : 0);
        int binary = (s & 0xF0) + (dv & 0xF0) + lo;
        int r = binary;
        if (lo > 9) r += 6;
        boolean carry = r > 0x99;
        if (carry) r += 0x60;
        r &= 0xFF;
        // V is set when the adjustment carried bit 7 from clear to set.
        bcdFlags(r, carry, (~binary & r & 0x80) != 0);
        return r;
    }

    /** Decimal dv - s - X; Z only cleared. Also NBCD with dv = 0. */
    private int sbcd(int s, int dv) {
        int x = flag(X) ? 1 : 0;
        // E.g. 0x42 - 0x15: lo = -3 and binary = 0x2D, so 6 is taken off for 0x27. 0x00 - 0x01
        // borrows in both digits: -1 - 6 - 0x60 masks to 0x99.
        int lo = (dv & 0x0F) - (s & 0x0F) - x;
        int binary = dv - s - x;
        boolean borrow = binary < 0;
        int r = binary;
        if (lo < 0) r -= 6;
        if (borrow) r -= 0x60;
        r &= 0xFF;
        bcdFlags(r, borrow, (binary & ~r & 0x80) != 0);
        return r;
    }

    private void bcdFlags(int r, boolean carry, boolean overflow) {
        // Z keeps its old state only for a zero result and is cleared otherwise, like the extended
        // binary forms.
        int ccr = sr & Z;
        if (r != 0) ccr = 0;
        if (carry) ccr |= C | X;
        if ((r & 0x80) != 0) ccr |= N;
        if (overflow) ccr |= V;
        setCCR(ccr);
    }

    // ------------------------------------------------------------------ lines 9, D: SUB, ADD

    private void addSub(boolean addition) {
        int op = opcode, mode = (op >> 3) & 7, reg = op & 7, dn = (op >> 9) & 7, opm = (op >> 6) & 7;
        // ADDA and SUBA: a word source is sign-extended and the full 32-bit An changes with no
        // flags affected.
        if (opm == 3 || opm == 7) { // ADDA, SUBA
            int size = opm == 3 ? WORD : LONG;
            if (!allowed(mode, reg, EA_ALL)) {
                illegal();
                return;
            }
            resolve(mode, reg, size);
            int s = readEA(size);
            if (size == WORD) s = (short) s;
            a[dn] = addition ? a[dn] + s : a[dn] - s;
            cycles += size == WORD || eaKind != K_MEM ? 8 : 6;
            return;
        }
        int size = opm & 3;
        // Opmodes 4-6 with mode 0 or 1 are ADDX and SUBX, register to register or -(Ay),-(Ax).
        if ((opm & 4) != 0 && mode <= 1) { // ADDX, SUBX
            if (mode == 0) {
                int r = addition ? add(d[reg], d[dn], size, true) : sub(d[reg], d[dn], size, true, false);
                setD(dn, size, r);
                cycles = size == LONG ? 8 : 4;
            } else {
                // The source is pre-decremented and read first, then the destination, which also
                // takes the result.
                a[reg] -= step(size, reg);
                int s = read(a[reg], size);
                a[dn] -= step(size, dn);
                int v = read(a[dn], size);
                write(a[dn], size, addition ? add(s, v, size, true) : sub(s, v, size, true, false));
                cycles = size == LONG ? 30 : 18;
            }
            return;
        }
        if ((opm & 4) == 0) { // <ea>,Dn
            // A byte add or subtract from An is refused.
            if (!allowed(mode, reg, EA_ALL) || (size == BYTE && mode == 1)) {
                illegal();
                return;
            }
            resolve(mode, reg, size);
            int s = readEA(size);
            setD(dn, size, addition ? add(s, d[dn], size, false) : sub(s, d[dn], size, false, false));
            cycles += size != LONG ? 4 : (eaKind == K_MEM ? 6 : 8);
        } else { // Dn,<ea>
            // With Dn as source only memory alterable destinations remain, since modes 0 and 1
            // were taken by ADDX and SUBX.
            if (!allowed(mode, reg, EA_MEM_ALT)) {
                illegal();
                return;
            }
            resolve(mode, reg, size);
            int v = readEA(size);
            writeEA(size, addition ? add(d[dn], v, size, false) : sub(d[dn], v, size, false, false));
            cycles += size == LONG ? 12 : 8;
        }
    }

    // ------------------------------------------------------------------ line B: CMP, CMPA, CMPM, EOR

    private void lineB() {
        int op = opcode, mode = (op >> 3) & 7, reg = op & 7, dn = (op >> 9) & 7, opm = (op >> 6) & 7;
        if (opm == 3 || opm == 7) { // CMPA
            int size = opm == 3 ? WORD : LONG;
            if (!allowed(mode, reg, EA_ALL)) {
                illegal();
                return;
            }
            resolve(mode, reg, size);
            int s = readEA(size);
            if (size == WORD) s = (short) s;
            // CMPA compares all 32 bits of An with the sign-extended source and keeps X.
            sub(s, a[dn], LONG, false, true);
            cycles += 6;
        } else if ((opm & 4) == 0) { // CMP
            int size = opm;
            if (!allowed(mode, reg, EA_ALL) || (size == BYTE && mode == 1)) {
                illegal();
                return;
            }
            resolve(mode, reg, size);
            sub(readEA(size), d[dn], size, false, true);
            cycles += size == LONG ? 6 : 4;
        } else if (mode == 1) { // CMPM (Ay)+,(Ax)+
            int size = opm & 3;
            // CMPM reads (Ay)+ then (Ax)+ and computes (Ax) - (Ay), each register stepping after
            // its read.
            int s = read(a[reg], size);
            a[reg] += step(size, reg);
            int v = read(a[dn], size);
            a[dn] += step(size, dn);
            sub(s, v, size, false, true);
            cycles = size == LONG ? 20 : 12;
        } else {
            // The remaining line B encodings with opmode 4-6 are EOR.
            logicOp(2);
        }
    }

    // ------------------------------------------------------------------ line E: shifts and rotates

    private void shift() {
        int op = opcode, size = (op >> 6) & 3, reg = op & 7;
        boolean left = (op & 0x100) != 0;
        if (size == 3) { // memory, word, by one
            int mode = (op >> 3) & 7;
            // The memory form is a single word shifted by one; bit 11 must be clear and bits 9-10
            // give the type.
            if ((op & 0x800) != 0 || !allowed(mode, reg, EA_MEM_ALT)) {
                illegal();
                return;
            }
            resolve(mode, reg, WORD);
            int v = readEA(WORD);
            writeEA(WORD, shiftValue((op >> 9) & 3, left, v, 1, WORD));
            cycles += 8;
            return;
        }
        int count = (op >> 9) & 7;
        // Bit 5 takes the count from a data register modulo 64, e.g. 70 shifts by 6; otherwise
        // bits 9-11 give 1 to 8, with 0 meaning 8.
        if ((op & 0x20) != 0) count = d[count] & 63;
        else if (count == 0) count = 8;
        setD(reg, size, shiftValue((op >> 3) & 3, left, d[reg], count, size));
        // Each bit shifted costs 2 cycles.
        cycles = (size == LONG ? 8 : 6) + 2 * count;
    }

    /** Type 0 AS, 1 LS, 2 ROX, 3 RO; sets the flags. */
    private int shiftValue(int type, boolean left, int v, int count, int size) {
        int msb = MSB[size], m = (int) MASK[size];
        v &= m;
        boolean c = false, overflow = false, x = flag(X);
        // One bit per pass, so C and X end as the last bit shifted out, and a count of 0 shifts
        // nothing.
        for (int i = 0; i < count; i++) {
            if (left) {
                c = (v & msb) != 0;
                int nv = (v << 1) & m;
                // ROXL feeds X into bit 0; ROL feeds the bit just leaving the top.
                if (type == 2) nv |= x ? 1 : 0;
                else if (type == 3) nv |= c ? 1 : 0;
                // ASL sets V if the sign bit changes on any step, e.g. byte 0x40 shifted once
                // gives 0x80 with V.
                if (((nv ^ v) & msb) != 0) overflow = true;
                v = nv;
            } else {
                c = (v & 1) != 0;
                // ASR copies the sign bit, LSR inserts 0, ROXR inserts X and ROR the bit leaving
                // bit 0.
                int top = type == 0 ? v & msb : type == 2 ? (x ? msb : 0) : type == 3 ? (c ? msb : 0) : 0;
                v = (v >>> 1) | top;
            }
            // Plain rotates never change X.
            if (type != 3) x = c;
        }
        int ccr = x ? X : 0;
        // For ROX the carry equals the final X, so a count of 0 copies X into C; other types with
        // count 0 clear C and keep X.
        if (type == 2) c = x;
        if (c) ccr |= C;
        // Only ASL reports overflow; every other shift clears V.
        if (type == 0 && left && overflow) ccr |= V;
        if ((v & msb) != 0) ccr |= N;
        if (v == 0) ccr |= Z;
        setCCR(ccr);
        return v;
    }
}
