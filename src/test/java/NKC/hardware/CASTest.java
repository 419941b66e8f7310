/*
 * Attaches a CAS card at −54 to a 1 MB memory space, linked both ways with a CAS_Frame on a
 * Controller made without its constructor. Bytes the program writes to DATA fill the tape buffer,
 * whose size the frame's label shows; saveCAS writes them out and ejectTape empties them. A loaded
 * file is read back through STATUS and DATA, and rewindTape starts it over.
 */
package NKC.hardware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.Controller;
import NKC.Emulation;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import m68k.MC68008;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CASTest {

    // -54 in a 1 MB memory space
    private static final int DATA = 0xFFFCA, STATUS = 0xFFFCB;

    @TempDir
    Path dir;

    private MemorySpace mem;
    private Controller controller;
    private CAS cas;

    @BeforeEach
    void setUp() throws Exception {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        controller = BareController.create();
        controller.CAS_Frame = new CAS_Frame();
        mem = new MemorySpace(1024);
        cas = new CAS(controller);
        new Emulation(new MC68008(), mem, new InOutHandler(0x100), null).attachCAS(cas, -54);
        // The card and its frame each refer to the other, so the label follows the buffer.
        controller.CAS_Frame.setCAS(cas);
    }

    @Test
    void programOutputIsSavedAndEjectEmptiesTheTape() throws Exception {
        // Each byte written to DATA is appended, so "NKC" makes the count 3.
        for (byte b : "NKC".getBytes()) mem.writeByte(DATA, b);
        assertEquals("3", controller.CAS_Frame.getBufferLabel().getText());

        Path file = dir.resolve("out.CAS");
        cas.saveCAS(file.toFile());
        assertArrayEquals("NKC".getBytes(), Files.readAllBytes(file));

        cas.ejectTape();
        assertEquals(0, cas.getBufferSize());
        assertEquals("0", controller.CAS_Frame.getBufferLabel().getText());
        // With an empty tape, STATUS reads 0: no byte is waiting.
        assertEquals(0, mem.readByte(STATUS));
    }

    @Test
    void loadedTapeIsReadByteByByteEndsAndRewinds() throws Exception {
        Path file = dir.resolve("in.CAS");
        Files.write(file, new byte[] {0x41, (byte) 0xFF});
        cas.loadCAS(file.toFile());
        assertEquals("2", controller.CAS_Frame.getBufferLabel().getText());

        // STATUS is 1 while a byte remains, and each DATA read moves on one. After both bytes
        // STATUS is 0 and DATA reads 0.
        assertEquals(1, mem.readByte(STATUS));
        assertEquals(0x41, mem.readByte(DATA));
        assertEquals(1, mem.readByte(STATUS));
        // 0xFF comes back unsigned, as 255.
        assertEquals(0xFF, mem.readByte(DATA));
        assertEquals(0, mem.readByte(STATUS));
        assertEquals(0, mem.readByte(DATA));

        cas.rewindTape();
        // After rewinding, the first byte is available again.
        assertEquals(1, mem.readByte(STATUS));
        assertEquals(0x41, mem.readByte(DATA));
    }
}
