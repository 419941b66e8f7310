/*
 * Attaches an IOE card at offset -208 of a 1 MB MemorySpace, which puts its two ports at 0xFFF30
 * and 0xFFF31, and checks both directions through IOE_Frame. Program writes to the ports must
 * light the LED rows at y 20 and 50. Clicks on the switch rows at y 85 and 120 must show up as
 * bits read from the same ports. A reset must clear the LEDs and keep the switches. The helpers
 * find lamps and switches by pixel position, so they depend on the frame size set below.
 */
package NKC.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.Controller;
import NKC.Emulation;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import m68k.MC68008;

import org.junit.jupiter.api.Test;

class IOETest {

    // -208 in a 1 MB memory space
    private static final int PORT0 = 0xFFF30, PORT1 = 0xFFF31;

    /** The lit LEDs of the row at y as a byte; bit 0 is the rightmost at x = 115. */
    private static int leds(IOE_Frame frame, int y) {
        int value = 0;
        for (int i = 0; i < 8; i++) {
            // Bit i sits 15 pixels left of bit i-1, and +6 aims inside the lamp: bit 7 is probed
            // at x = 16 and bit 0 at x = 121.
            if (frame.getComponentAt(115 - 15 * i + 6, y + 6).isEnabled()) value |= 1 << i;
        }
        return value;
    }

    private static void click(IOE_Frame frame, int bit, int y) {
        Component c = frame.getComponentAt(115 - 15 * bit + 6, y + 9);
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 6, 9, 1, false));
    }

    @Test
    void switchesReachTheProgramAndItsWritesLightTheLeds() throws Exception {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        Controller controller = BareController.create();
        controller.IOE_Frame = new IOE_Frame();
        // the size the controller gives it
        controller.IOE_Frame.setSize(135, 155);
        MemorySpace mem = new MemorySpace(1024);
        IOE ioe = new IOE(controller);
        Emulation emu = new Emulation(new MC68008(), mem, new InOutHandler(0x100), null);
        emu.attachIOE(ioe, -208);
        controller.IOE_Frame.setIOE(ioe);

        mem.writeByte(PORT0, 0x81);
        mem.writeByte(PORT1, 0x5A);
        assertEquals(0x81, leds(controller.IOE_Frame, 20));
        assertEquals(0x5A, leds(controller.IOE_Frame, 50));

        assertEquals(0, mem.readByte(PORT0));
        click(controller.IOE_Frame, 0, 85);
        click(controller.IOE_Frame, 2, 85);
        click(controller.IOE_Frame, 7, 120);
        assertEquals(0x05, mem.readByte(PORT0));
        assertEquals(0x80, mem.readByte(PORT1));
        // A second click on the same switch toggles it back, which leaves only bit 0.
        click(controller.IOE_Frame, 2, 85);
        assertEquals(0x01, mem.readByte(PORT0));

        // a reset clears the outputs and keeps the switches
        emu.reset();
        assertEquals(0, leds(controller.IOE_Frame, 20));
        assertEquals(0, leds(controller.IOE_Frame, 50));
        assertEquals(0x01, mem.readByte(PORT0));
    }
}
