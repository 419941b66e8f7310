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
    private Trace trace;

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

    public void logInstruction() {
    }

    /**
     * Resets every attached card, then the CPU.
     */
    public void reset() {
        for (Hardware card : cards) card.reset();
        cpu.reset();
    }

    public void startEmulation() {
        if (cpuThread != null) return;
        cpuThread = new CPU_Thread(cpu, breakpoints, this);
        cpuThread.start();
    }

    public void stopEmulation() {
        if (cpuThread == null) return;
        cpuThread.terminate();
        try {
            cpuThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        cpuThread = null;
    }

    public void singleStepIn() {
        cpu.execute();
        logInstruction();
    }

    public void singleStepOver() {
        singleStepIn();
    }

    public void singleStepOut() {
        singleStepIn();
    }
}
