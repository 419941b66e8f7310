/*
 * Drives a PROMER card at offset -128 of a 1 MB MemorySpace through three registers: a 16-bit
 * EPROM address written low byte then high byte, and a data byte that reads or programs the
 * addressed cell. For each test, setUp builds the frame, then the card, attaches the card, and
 * then links the frame to it. The tests check that programming only clears bits and that addresses
 * wrap into the 32 KB array. They also check that the red LED lights and goes out again, and what
 * save, load and erase leave in the EPROM.
 */
package NKC.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NKC.Controller;
import NKC.Emulation;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import m68k.MC68008;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PROMERTest {

    // -128 in a 1 MB memory space
    private static final int ADDR_LOW = 0xFFF80, ADDR_HIGH = 0xFFF81, DATA = 0xFFF82;

    @TempDir
    Path dir;

    private MemorySpace mem;
    private Controller controller;
    private PROMER promer;

    @BeforeEach
    void setUp() throws Exception {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        controller = BareController.create();
        controller.PROMER_Frame = new PROMER_Frame();
        mem = new MemorySpace(1024);
        promer = new PROMER(controller);
        new Emulation(new MC68008(), mem, new InOutHandler(0x100), null).attachPROMER(promer, -128);
        controller.PROMER_Frame.setPROMER(promer);
    }

    private void address(int addr) {
        mem.writeByte(ADDR_LOW, addr & 0xff);
        // The high byte is not masked, so callers pass addresses up to 0xFFFF; 0x1234 is written
        // as 0x34, then 0x12.
        mem.writeByte(ADDR_HIGH, addr >> 8);
    }

    /** The red LED: the panel adds the picture, the label, then the red and the gray LED. */
    private boolean ledLit() {
        return controller.PROMER_Frame.getComponent(2).isVisible();
    }

    @Test
    void programmingOnlyClearsBitsAndSaveHoldsTheBytes() throws Exception {
        address(0x1234);
        assertEquals(0xFF, mem.readByte(DATA));
        mem.writeByte(DATA, 0xF0);
        assertTrue(ledLit());
        // The cell already holds 0xF0, so writing 0x3C leaves 0xF0 AND 0x3C = 0x30.
        mem.writeByte(DATA, 0x3C);
        assertEquals(0x30, mem.readByte(DATA));
        // the 32 KB EPROM has no address bit 15
        address(0x8000 | 0x7FFF);
        mem.writeByte(DATA, 0x00);

        Path file = dir.resolve("eprom.BIN");
        promer.saveEPROM(file.toFile());
        byte[] saved = Files.readAllBytes(file);
        assertEquals(32768, saved.length);
        assertEquals(0x30, saved[0x1234] & 0xff);
        assertEquals(0x00, saved[0x7FFF]);
        assertEquals(0xFF, saved[0x1233] & 0xff);

        // the LED goes out a while after the last programmed byte
        Thread.sleep(500);
        // Runs any LED update queued on the event thread before the check.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(ledLit());
    }

    @Test
    void loadFillsTheStartAndEraseEmpties() throws Exception {
        Path file = dir.resolve("short.BIN");
        Files.write(file, new byte[] {0x12, 0x34});
        promer.loadEPROM(file.toFile());
        address(1);
        assertEquals(0x34, mem.readByte(DATA));
        address(2);
        // Bytes past the two loaded ones stay erased at 0xFF.
        assertEquals(0xFF, mem.readByte(DATA));

        promer.eraseEPROM();
        address(0);
        assertEquals(0xFF, mem.readByte(DATA));
    }
}
