package NKC.hardware;

import NKC.Cpu;
import NKC.Emulation;

import java.util.ArrayList;

public final class CPU_Thread extends Thread {

    private final Cpu cpu;
    private final Emulation emu;
    private final ArrayList<Integer> breakpoints;

    private volatile boolean running;

    private int duration; // ns per clock

    public CPU_Thread(Cpu cpu, ArrayList<Integer> bp, Emulation emu) {
        this.cpu = cpu;
        this.emu = emu;
        this.breakpoints = bp;
        setName("CPUThread");
        setPriority(Thread.NORM_PRIORITY);
        setFrequency(cpu.getFrequency());
    }

    public void terminate() {
        running = false;
    }

    public void setFrequency(int frequency) {
        // Integer nanoseconds per clock, truncated: 8 MHz gives 125 ns and 3 MHz gives 333 ns. A
        // frequency of 0 throws ArithmeticException.
        duration = 1000000000 / frequency;
    }

    @Override
    public void run() {
        running = true;
        int inst = 0;
        long clocks = 0;
        long st = System.nanoTime();
        int pc = cpu.getPC();
        while (running) {
            // The breakpoint is checked before the instruction at pc executes, and the run ends
            // there. The first instruction of a run is not checked, so Run goes on from a breakpoint.
            if (inst > 0 && breakpoints.contains(pc)) {
                emu.controller.doBreakpoint();
                emu.controller.showTrace(true);
                emu.logInstruction();
                break;
            }
            clocks += cpu.execute();
            // The busy wait targets an absolute time from st, so a host that falls behind catches
            // up without waiting, and no drift builds up.
            while(System.nanoTime() < (st + (clocks * duration))) { /* delay for duration */ }
            inst++;
            pc = cpu.getPC();
        }
        long en = System.nanoTime();
        long us = (en - st) / 1000;
        // Average clock rate: 8,000,000 clocks over 1,000,000 µs gives 8,000,000 Hz.
        // A breakpoint may end a run within a microsecond.
        long hz = ((1000000 * clocks ) / Math.max(us, 1));
        System.out.println(inst + " Instructions: " + us + " \u00B5s, " + clocks + " clocks, " + hz + " Hz, akt PC = " + Integer.toHexString(pc).toUpperCase());
    }

}
