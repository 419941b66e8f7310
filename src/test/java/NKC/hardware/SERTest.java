/*
 * Attaches a SER card at offset -16 of a 1 MB MemorySpace, with data at 0xFFFF0 and status at
 * 0xFFFF1, and follows two bytes the program sends. Status reads 3 while nothing is pending and 2
 * once bytes are sent. The data register returns the sent bytes in order and brings the status
 * back to 3 once drained. Saving the send buffer writes the bytes to a file and resets the sent
 * count to zero.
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

class SERTest {

    // -16 in a 1 MB memory space
    private static final int DATA = 0xFFFF0, STATUS = 0xFFFF1;

    @TempDir
    Path dir;

    @Test
    void programBytesEchoAndAreSaved() throws Exception {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        Controller controller = BareController.create();
        MemorySpace mem = new MemorySpace(1024);
        // as Config and Controller.addSER_Frame do: the card first, then its panel
        SER ser = new SER(controller);
        new Emulation(new MC68008(), mem, new InOutHandler(0x100), null).attachSER(ser, -16);
        controller.SER_Frame = new SER_Frame(ser);

        assertEquals(3, mem.readByte(STATUS));
        mem.writeByte(DATA, 'O');
        mem.writeByte(DATA, 'K');
        assertEquals(2, ser.getSentCount());
        assertEquals(2, mem.readByte(STATUS));
        assertEquals('O', mem.readByte(DATA));
        assertEquals('K', mem.readByte(DATA));
        assertEquals(3, mem.readByte(STATUS));

        Path file = dir.resolve("out.SER");
        ser.saveSENDBuffer(file.toFile());
        assertArrayEquals("OK".getBytes(), Files.readAllBytes(file));
        assertEquals(0, ser.getSentCount());
    }
}
