package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NKC.hardware.IOE;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import m68k.MC68000;
import m68k.MC68008;
import z80.Z80A;

import org.junit.jupiter.api.Test;

/**
 * Machines built from configuration files, run, stopped and stepped through the Controller as the
 * menu and the tool bar do.
 */
class EmulationTest {

    /*
     * m68k-linux-gnu-as -m68000:
     *          .long 0x8000, start
     *          .org 0x100
     *  start:  moveq   #0,%d0          | 100: 7000
     *  loop:   addq.l  #1,%d0          | 102: 5280
     *          bsr.s   sub             | 104: 6108
     *  brk:    addi.l  #1,%d4          | 106: 0684 0000 0001
     *          bra.s   loop            | 10c: 60f4
     *  sub:    addq.l  #1,%d1          | 10e: 5281
     *          bsr.s   inner           | 110: 6104
     *          addq.l  #1,%d2          | 112: 5282
     *          rts                     | 114: 4e75
     *  inner:  addq.l  #1,%d3          | 116: 5283
     *          rts                     | 118: 4e75
     */
    private static final int[] RUN = {
        0x7000, 0x5280, 0x6108, 0x0684, 0x0000, 0x0001, 0x60f4,
        0x5281, 0x6104, 0x5282, 0x4e75, 0x5283, 0x4e75 };

    /*
     * Boot ROM:
     *          .long 0x8000, 0x100
     *          .org 0x100
     *          addq.l  #1,%d5          | 100: 5285
     *          moveq   #1,%d7          | 102: 7e01
     *          move.b  #0x80,0xFFFFC8  | 104: 13fc 0080 00ff ffc8 (BANKBOOT)
     *          moveq   #3,%d7          | 10c: 7e03
     *  1:      bra.s   1b              | 10e: 60fe
     */
    private static final int[] BOOT = { 0x5285, 0x7e01, 0x13fc, 0x0080, 0x00ff, 0xffc8, 0x7e03, 0x60fe };

    /*
     * ROM in main memory:
     *          .long 0x8000, 0x200
     *          .org 0x10C
     *          moveq   #2,%d7          | 10c: 7e02
     *  1:      bra.s   1b              | 10e: 60fe
     */
    private static final int[] MAIN = { 0x7e02, 0x60fe };

    private static byte[] image(int ssp, int pc, int at, int[] words) {
        byte[] rom = new byte[at + 2 * words.length];
        for (int i = 0; i < 4; i++) {
            rom[i] = (byte) (ssp >> (24 - 8 * i));
            rom[4 + i] = (byte) (pc >> (24 - 8 * i));
        }
        for (int i = 0; i < words.length; i++) {
            rom[at + 2 * i] = (byte) (words[i] >> 8);
            rom[at + 2 * i + 1] = (byte) words[i];
        }
        return rom;
    }

    /**
     * Writes a configuration and starts the program on it, as the Controller does on a start.
     */
    private static Controller start(String name, String config) throws Exception {
        Path home = Path.of(Controller.getUserHome(), "NKCEmu");
        Files.createDirectories(home.resolve("CONFIG"));
        Files.writeString(home.resolve("CONFIG").resolve(name + ".txt"), config);
        Controller.preferences.put("LastConfiguration", name);
        try {
            return onEdt(Controller::new);
        } finally {
            Controller.preferences.remove("LastConfiguration");
        }
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        Exception[] thrown = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        if (thrown[0] != null) throw thrown[0];
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    /** The whole trace, through Edit: select all, then copy (on the Swing thread). */
    private static String trace() {
        Trace.selectAll();
        Trace.copySelection();
        return ClipboardHandler.getClipboardContents();
    }

    private static void stopAndClose(Controller c) throws Exception {
        onEdt(() -> {
            c.doStop();
            c.closeTrace();
            c.dispose();
            return null;
        });
    }

    @Test
    void breakpointsStepsAndTheTrace() throws Exception {
        Path roms = Path.of(Controller.getUserHome(), "NKCEmu", "ROMS");
        Files.createDirectories(roms);
        Files.write(roms.resolve("EMURUN.BIN"), image(0x8000, 0x100, 0x100, RUN));
        Files.writeString(roms.resolve("EMURUN.LBL"), "0x106 BRK\n0x10E SUB\n");
        Controller c = start("EMURUN", "CPU 68008\nROM 0x00000 0x03FFF EMURUN.BIN\nRAM 0x04000 0xFFEFF\nBP 0x106\nFRAMES CPU\n");
        MC68000 cpu = (MC68000) c.cpu;
        try {
            // The run stops before the breakpoint's instruction, and the trace shows it.
            String brk = "000106  BRK          06 84 00 00 00 01";
            await(() -> trace().contains(brk));
            assertFalse(c.isRunning());
            assertEquals(0x106, cpu.getPC());
            assertEquals(0, cpu.getD(4));

            // Run executes it first and stops at the breakpoint on the next pass.
            onEdt(() -> { c.toggleRun(); return null; });
            await(() -> !c.isRunning() && cpu.getD(0) == 2);
            assertEquals(0x106, cpu.getPC());
            assertEquals(1, cpu.getD(4));

            // Step over runs the whole subroutine, the nested call in it too.
            for (int i = 0; i < 3; i++) onEdt(() -> { c.doStep(); return null; });
            assertEquals(0x104, cpu.getPC());
            onEdt(() -> { c.doStepOver(); return null; });
            await(() -> !c.isRunning());
            assertEquals(0x106, cpu.getPC());
            assertEquals(3, cpu.getD(3));
            assertEquals(0x8000, cpu.getSP());

            // Step out from inside the subroutine returns to the caller.
            for (int i = 0; i < 5; i++) onEdt(() -> { c.doStep(); return null; });
            assertEquals(0x110, cpu.getPC());
            onEdt(() -> { c.doStepOut(); return null; });
            await(() -> !c.isRunning());
            assertEquals(0x106, cpu.getPC());
            assertEquals(4, cpu.getD(3));

            // Lines are indented by subroutine depth; the stepped-over call shows no lines of its own.
            String lines = onEdt(EmulationTest::trace);
            assertTrue(lines.endsWith(String.join("\n",
                    "000104               61 08",
                    "000106  BRK          06 84 00 00 00 01",
                    "00010C               60 F4",
                    "000102               52 80",
                    "000104               61 08",
                    "  00010E  SUB          52 81",
                    "  000110               61 04",
                    brk, "")), lines);

            // Step out at the top level runs on until the breakpoint ends it.
            onEdt(() -> { c.doStepOut(); return null; });
            await(() -> !c.isRunning());
            assertEquals(0x106, cpu.getPC());
            assertEquals(5, cpu.getD(3));

            // Closing the window closes the trace.
            assertTrue(onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof Trace && window.isDisplayable()) window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                }
                return !c.isTraceVisible();
            }));
        } finally {
            stopAndClose(c);
        }
    }

    /*
     * Z80 with its stack at 0, so the first push wraps to 0xFFFE:
     *  0000: 31 00 00   LD SP,0
     *  0003: CD 10 00   CALL sub
     *  0006: 18 FE      JR $
     *  0010: CD 20 00   sub: CALL inner
     *  0013: C9         RET
     *  0020: C9         inner: RET
     */
    @Test
    void stepOverAndOutWithAZ80StackAtZero() throws Exception {
        byte[] rom = new byte[0x21];
        System.arraycopy(new byte[] { 0x31, 0, 0, (byte) 0xCD, 0x10, 0, 0x18, (byte) 0xFE }, 0, rom, 0, 8);
        System.arraycopy(new byte[] { (byte) 0xCD, 0x20, 0, (byte) 0xC9 }, 0, rom, 0x10, 4);
        rom[0x20] = (byte) 0xC9;
        Path roms = Path.of(Controller.getUserHome(), "NKCEmu", "ROMS");
        Files.createDirectories(roms);
        Files.write(roms.resolve("EMUZ80.BIN"), rom);
        Controller c = start("EMUZ80", "CPU Z80A\nROM 0x0000 0x0FFF EMUZ80.BIN\nRAM 0x4000 0xFFFF\nNOAUTOSTART\n");
        Cpu cpu = c.cpu;
        try {
            // Step over runs the whole subroutine and stops after the call.
            onEdt(() -> { c.doStep(); c.doStepOver(); return null; });
            await(() -> !c.isRunning());
            assertEquals(0x0006, cpu.getPC());
            assertEquals(0, cpu.getSP());

            // Step out from inside the subroutine stops at the caller.
            onEdt(() -> { c.doReset(); c.doStep(); c.doStep(); c.doStepOut(); return null; });
            await(() -> !c.isRunning());
            assertEquals(0x0006, cpu.getPC());
            assertEquals(0, cpu.getSP());
        } finally {
            stopAndClose(c);
        }
    }

    @Test
    void bankbootHandsOverToMainMemoryAndResetRestarts() throws Exception {
        Path user = Path.of(Controller.getUserHome(), "NKCEmu");
        Files.createDirectories(user.resolve("BOOT"));
        Files.createDirectories(user.resolve("ROMS"));
        Files.write(user.resolve("BOOT").resolve("EMUBOOT.BIN"), image(0x8000, 0x100, 0x100, BOOT));
        Files.write(user.resolve("ROMS").resolve("EMUMAIN.BIN"), image(0x8000, 0x200, 0x10C, MAIN));
        Controller c = start("EMUBOOT", "CPU 68008\nBANKBOOT\nBOOTROM 0x0000 0x0FFF EMUBOOT.BIN\n"
                + "ROM 0x00000 0x03FFF EMUMAIN.BIN\nRAM 0x04000 0xFFEFF\nNOAUTOSTART\n");
        MC68000 cpu = (MC68000) c.cpu;
        try {
            // The machine starts in the boot ROM; its write to BANKBOOT switches the overlay off.
            assertEquals(0x100, cpu.getPC());
            assertEquals(0x100, c.mem.readLong(4));
            onEdt(() -> { c.doRun(); return null; });
            await(() -> cpu.getD(7) == 2);
            assertEquals(0x200, c.mem.readLong(4));

            // Reset while running goes on from the reset vector, in the boot ROM again.
            onEdt(() -> { c.doReset(); return null; });
            await(() -> cpu.getD(5) == 2 && cpu.getD(7) == 2);
            assertTrue(c.isRunning());

            // Step out of the endless loop goes on until Stop ends it.
            onEdt(() -> { c.doStop(); c.doStepOut(); return null; });
            Thread.sleep(100);
            assertTrue(onEdt(c::isRunning));
            onEdt(() -> { c.toggleRun(); return null; });
            assertFalse(onEdt(c::isRunning));

            // Reset while stopped resets the BANKBOOT card too, so the overlay is back.
            onEdt(() -> { c.doReset(); return null; });
            assertEquals(0x100, cpu.getPC());
            assertEquals(0x100, c.mem.readLong(4));
        } finally {
            c.mem.deactivateBANKBOOT();
            stopAndClose(c);
        }
    }

    @Test
    void aCardSitsAtItsBaseOnPortsOrInMemory() {
        IOE ioe = new IOE(null);
        ioe.setIn0(0x5A);
        ioe.setIn1(0xA5);

        InOutHandler io = new InOutHandler(0x100);
        Z80A z80 = new Z80A();
        z80.setInOutSpace(io);
        MemorySpace mem = new MemorySpace(64);
        new Emulation(z80, mem, io, null).attachIOE(ioe, -208);
        assertEquals(0xA5, io.inPort(0x31));
        assertEquals(0xFF, mem.readByte(0x31));

        mem = new MemorySpace(1024);
        new Emulation(new MC68008(), mem, io, null).attachIOE(ioe, -208);
        assertEquals(0x5A, mem.readByte(0xFFFF30));
        assertEquals(0xA5, mem.readByte(0xFFF31));
    }
}
