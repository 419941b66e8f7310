package NKC;

import NKC.hardware.BANKBOOT;
import NKC.hardware.BANKBOOT_Driver;
import NKC.hardware.CAS;
import NKC.hardware.CAS_Driver;
import NKC.hardware.CENT;
import NKC.hardware.CENT_Driver;
import NKC.hardware.CPU_Thread;
import NKC.hardware.FLO2;
import NKC.hardware.FLO2_Driver;
import NKC.hardware.GDP64K;
import NKC.hardware.GDP64K_Driver;
import NKC.hardware.IOE;
import NKC.hardware.IOE_Driver;
import NKC.hardware.IOE_USB;
import NKC.hardware.IOE_USB_Driver;
import NKC.hardware.KEY;
import NKC.hardware.KEY_Driver;
import NKC.hardware.PROMER;
import NKC.hardware.PROMER_Driver;
import NKC.hardware.SER;
import NKC.hardware.SER_Driver;
import NKC.hardware.UHR;
import NKC.hardware.UHR_Driver;
import NKC.memory.Address;
import NKC.memory.InOutHandler;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Joins CPU, memory, ports and cards, and runs the CPU on a CPU_Thread.
 */
public class Emulation {

    public final Controller controller;
    private final Cpu cpu;
    private final MemorySpace mem;
    private final InOutHandler io;
    private final ArrayList<Hardware> cards = new ArrayList<>();
    private final ArrayList<Integer> breakpoints = new ArrayList<>();
    private CPU_Thread cpuThread;
    private Thread stepThread;
    private volatile boolean stepping;
    private Trace trace;
    /**
     * Subroutine depth followed by the steps: the trace's indent and the level step out leaves.
     */
    private int depth;

    public Emulation(Cpu cpu, MemorySpace mem, InOutHandler io, Controller controller) {
        this.cpu = cpu;
        this.mem = mem;
        this.io = io;
        this.controller = controller;
        cpu.setAddressSpace(mem);
    }

    /**
     * Puts a card at its base: on the port table for CPUs with ports, else in memory.
     */
    private void attach(Hardware card, int addr, MemoryHandler driver) {
        card.setBaseAddr(addr);
        cards.add(card);
        if (cpu.hasPorts()) io.setIO(addr, driver);
        else mem.setIO(addr, driver);
    }

    /**
     * The table a card's driver registers in.
     */
    private Address[] handlers() {
        return cpu.hasPorts() ? io.iohandlers : mem.mainhandlers;
    }

    public void attachBANKBOOT(BANKBOOT bankboot, int addr) {
        attach(bankboot, addr, new BANKBOOT_Driver(bankboot, handlers()));
    }

    public void attachKEY(KEY key, int addr) {
        attach(key, addr, new KEY_Driver(key, handlers()));
    }

    public void attachGDP(GDP64K gdp, int addr) {
        attach(gdp, addr, new GDP64K_Driver(gdp, handlers()));
    }

    public void attachFLO2(FLO2 flo, int addr) {
        attach(flo, addr, new FLO2_Driver(flo, handlers()));
    }

    public void attachPROMER(PROMER promer, int addr) {
        attach(promer, addr, new PROMER_Driver(promer, handlers()));
    }

    public void attachCAS(CAS cas, int addr) {
        attach(cas, addr, new CAS_Driver(cas, handlers()));
    }

    public void attachCENT(CENT cent, int addr) {
        attach(cent, addr, new CENT_Driver(cent, handlers()));
    }

    public void attachIOE(IOE ioe, int addr) {
        attach(ioe, addr, new IOE_Driver(ioe, handlers()));
    }

    public void attachIOEUSB(IOE_USB ioeusb, int addr) {
        attach(ioeusb, addr, new IOE_USB_Driver(ioeusb, handlers()));
    }

    public void attachUHR(UHR uhr, int addr) {
        attach(uhr, addr, new UHR_Driver(uhr, handlers()));
    }

    public void attachSER(SER ser, int addr) {
        attach(ser, addr, new SER_Driver(ser, handlers()));
    }

    public void addBreakpoint(int addr) {
        breakpoints.add(addr);
    }

    public void setTraceScreen(Trace trace) {
        this.trace = trace;
    }

    /**
     * Writes the instruction at PC to the trace: address, label and the instruction's bytes in
     * hex, indented by the subroutine depth.
     */
    public void logInstruction() {
        int pc = cpu.getPC();
        String label = mem.getLabel(pc);
        StringBuilder line = new StringBuilder();
        if (Constants.TRACE_INDENT_LOG) line.append("  ".repeat(Math.max(depth, 0)));
        line.append(String.format(cpu.hasPorts() ? "%04X  %-12s" : "%06X  %-12s", pc, label == null ? "" : label));
        int length = cpu.hasPorts() ? lengthZ80(pc) : length68000(pc);
        for (int i = 0; i < length; i++) line.append(String.format(" %02X", mem.readByte(pc + i)));
        trace.addLine(line.toString());
    }

    /**
     * Resets every attached card, then the CPU. A running machine goes on from the reset vector.
     */
    public void reset() {
        boolean running = cpuThread != null && cpuThread.isAlive();
        stopEmulation();
        for (Hardware card : cards) card.reset();
        cpu.reset();
        depth = 0;
        if (running) startEmulation();
    }

    public void startEmulation() {
        cpuThread = new CPU_Thread(cpu, breakpoints, this);
        cpuThread.start();
    }

    /**
     * Ends the run or a step over or out, and waits for it.
     */
    public void stopEmulation() {
        try {
            if (cpuThread != null) {
                // The thread sets its flag only as it begins to run, so a stop right after the
                // start is repeated until the thread has ended.
                while (cpuThread.isAlive()) {
                    cpuThread.terminate();
                    cpuThread.join(10);
                }
            }
            if (stepThread != null) {
                stepping = false;
                stepThread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void singleStepIn() {
        step();
        stepped();
    }

    /**
     * Runs a subroutine call until the stack is back at the caller's level; any other instruction
     * is one step.
     */
    public void singleStepOver() {
        boolean call = cpu.isCall();
        int sp = cpu.getSP();
        runUntil(() -> !call || moved(sp) >= 0);
    }

    /**
     * Runs until a return leaves the current subroutine.
     */
    public void singleStepOut() {
        int level = depth;
        runUntil(() -> depth < level);
    }

    /**
     * Runs one instruction and follows the subroutine depth: a call that pushed goes one level
     * down, a return that popped one level up (conditional ones not taken do neither).
     */
    private void step() {
        boolean call = cpu.isCall();
        boolean ret = cpu.isReturn();
        int sp = cpu.getSP();
        cpu.execute();
        if (call && moved(sp) < 0) depth++;
        if (ret && moved(sp) > 0) depth--;
    }

    /**
     * How far the stack pointer went from sp, within the CPU's address width, so that a Z80 stack
     * at 0 that wraps to 0xFFFE counts as a push: negative for a push, positive for a pop.
     */
    private int moved(int sp) {
        int distance = cpu.getSP() - sp;
        return cpu.hasPorts() ? (short) distance : distance;
    }

    /**
     * After a step the trace shows the instruction reached and the register panel is current.
     */
    private void stepped() {
        logInstruction();
        if (controller.CPU_Frame != null) controller.CPU_Frame.updateDisplay();
        if (controller.Z80_Frame != null) controller.Z80_Frame.updateDisplay();
    }

    /**
     * Steps on a thread of its own, so the windows stay responsive, until done holds, a
     * breakpoint is reached or stopEmulation ends it. The Controller, which shows the step as
     * running, is told of the end as of a breakpoint.
     */
    private void runUntil(BooleanSupplier done) {
        stepping = true;
        stepThread = new Thread(() -> {
            do {
                step();
            } while (!done.getAsBoolean() && !breakpoints.contains(cpu.getPC()) && stepping);
            SwingUtilities.invokeLater(() -> {
                controller.doBreakpoint();
                stepped();
            });
        }, "StepThread");
        stepThread.start();
    }

    /**
     * Length of the 68000 instruction at pc: the operation word and its extension words.
     */
    private int length68000(int pc) {
        int op = mem.readWord(pc);
        int mode = (op >> 3) & 7;
        int reg = op & 7;
        int size = (op >> 6) & 3;
        switch (op >>> 12) {
            case 0x0:
                if ((op & 0x0138) == 0x0108) return 4; // MOVEP
                if ((op & 0x0100) != 0) return 2 + extension(mode, reg, 0); // bit operation Dn,<ea>
                if ((op & 0x0F00) == 0x0800) return 4 + extension(mode, reg, 0); // bit operation #n,<ea>
                if ((op & 0x003F) == 0x003C) return 4; // to CCR or SR
                return (size == 2 ? 6 : 4) + extension(mode, reg, size); // immediate
            case 0x1:
                return 2 + extension(mode, reg, 0) + extension((op >> 6) & 7, (op >> 9) & 7, 0);
            case 0x2:
                return 2 + extension(mode, reg, 2) + extension((op >> 6) & 7, (op >> 9) & 7, 2);
            case 0x3:
                return 2 + extension(mode, reg, 1) + extension((op >> 6) & 7, (op >> 9) & 7, 1);
            case 0x4:
                if ((op & 0xFFC0) == 0x4E40) return (op == 0x4E72 || (op & 0xFFF8) == 0x4E50) ? 4 : 2; // STOP, LINK; TRAP to RTR
                if ((op & 0xFB80) == 0x4880 && mode != 0) return 4 + extension(mode, reg, 1); // MOVEM
                return 2 + extension(mode, reg, (op & 0x01C0) == 0x0080 ? 2 : 1);
            case 0x5:
                return (op & 0x00F8) == 0x00C8 ? 4 : 2 + extension(mode, reg, size); // DBcc; ADDQ, SUBQ, Scc
            case 0x6:
                return (op & 0xFF) == 0 ? 4 : 2; // branch with a word displacement
            case 0x8: case 0x9: case 0xB: case 0xC: case 0xD: {
                // Long operands: opmode 2, and opmode 7 (ADDA.L, SUBA.L, CMPA.L) but not MULS, DIVS.
                boolean isLong = (op & 0x01C0) == 0x0080 || (op & 0x01C0) == 0x01C0 && (op >>> 12) != 0x8 && (op >>> 12) != 0xC;
                return 2 + extension(mode, reg, isLong ? 2 : 1);
            }
            case 0xE:
                return size == 3 ? 2 + extension(mode, reg, 1) : 2; // memory shift; register shift
            default:
                return 2; // MOVEQ, line A, line F
        }
    }

    /**
     * Extension bytes of a 68000 effective address; size 2 is a long immediate.
     */
    private static int extension(int mode, int reg, int size) {
        if (mode == 5 || mode == 6) return 2;
        if (mode != 7) return 0;
        switch (reg) {
            case 1: return 4;
            case 4: return size == 2 ? 4 : 2;
            default: return reg < 4 ? 2 : 0;
        }
    }

    /**
     * Length of the Z80 instruction at pc, prefixes included.
     */
    private int lengthZ80(int pc) {
        int op = mem.readByte(pc);
        if (op == 0xCB) return 2;
        if (op == 0xED) return (mem.readByte(pc + 1) & 0xC7) == 0x43 ? 4 : 2; // LD (nn),rr / LD rr,(nn)
        if (op != 0xDD && op != 0xFD) return lengthZ80(op, 0);
        op = mem.readByte(pc + 1);
        if (op == 0xCB) return 4;
        // An (HL) operand becomes (IX+d) and takes a displacement byte.
        boolean indexed = (op == 0x34 || op == 0x35 || op == 0x36 || (op & 0xC7) == 0x46 || (op & 0xF8) == 0x70 || (op & 0xC7) == 0x86) && op != 0x76;
        return 1 + lengthZ80(op, indexed ? 1 : 0);
    }

    private static int lengthZ80(int op, int displacement) {
        // LD r,n; ALU n; OUT (n),A; IN A,(n); DJNZ; JR cc; JR
        if ((op & 0xC7) == 0x06 || (op & 0xC7) == 0xC6 || op == 0xD3 || op == 0xDB || op == 0x10 || (op & 0xE7) == 0x20 || op == 0x18) return 2 + displacement;
        // LD rr,nn; LD (nn),HL / HL,(nn) / (nn),A / A,(nn); JP cc; CALL cc; JP; CALL
        if ((op & 0xCF) == 0x01 || (op & 0xE7) == 0x22 || (op & 0xC7) == 0xC2 || (op & 0xC7) == 0xC4 || op == 0xC3 || op == 0xCD) return 3;
        return 1 + displacement;
    }
}
