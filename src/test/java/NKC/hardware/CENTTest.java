/*
 * Attaches a CENT card at −184, with its CENT_Frame, to a 1 MB memory space on a Controller made
 * without its constructor. Every byte written to DATA is buffered and counted on the frame's
 * label. saveText writes the buffer out unchanged, and clearBuffer empties it and resets the
 * label.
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CENTTest {

    // -184 in a 1 MB memory space
    private static final int DATA = 0xFFF48;

    @TempDir
    Path dir;

    @Test
    void printedBytesAreCountedSavedAsTextAndCleared() throws Exception {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        Controller controller = BareController.create();
        controller.CENT_Frame = new CENT_Frame();
        MemorySpace mem = new MemorySpace(1024);
        CENT cent = new CENT(controller);
        new Emulation(new MC68008(), mem, new InOutHandler(0x100), null).attachCENT(cent, -184);
        controller.CENT_Frame.setCENT(cent);

        // "Zeile 1" plus CR LF is 9 bytes, and twice that is the 18 the label shows.
        byte[] text = "Zeile 1\r\nZeile 2\r\n".getBytes();
        for (byte b : text) {
            // DATA must read 0 before each byte is written.
            assertEquals(0, mem.readByte(DATA));
            mem.writeByte(DATA, b);
        }
        assertEquals("18", controller.CENT_Frame.getBufferLabel().getText());

        Path file = dir.resolve("print.TXT");
        cent.saveText(file.toFile());
        // The bytes are saved as they were printed, CR LF included.
        assertArrayEquals(text, Files.readAllBytes(file));

        cent.clearBuffer();
        // Both the buffer and the label return to zero.
        assertEquals(0, cent.getBufferSize());
        assertEquals("0", controller.CENT_Frame.getBufferLabel().getText());
    }
}
