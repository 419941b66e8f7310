/*
 * Attaches an IOE-USB card at offset -192 of a 1 MB MemorySpace with no IOE panel present. It
 * writes 0x81 to port 1 at 0xFFF41 and reads back which of the eight LEDs in IOE_USB_Frame are
 * lit.
 */
package NKC.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.Controller;
import NKC.Emulation;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.util.ResourceBundle;

import m68k.MC68008;

import org.junit.jupiter.api.Test;

class IOE_USBTest {

    // -192 + 1 in a 1 MB memory space
    private static final int PORT1 = 0xFFF41;

    @Test
    void port1WritesLightTheCardsOwnPanel() throws Exception {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        Controller controller = BareController.create();
        // only the IOE-USB card is fitted: no IOE panel
        controller.IOE_USB_Frame = new IOE_USB_Frame();
        // the size the controller gives it
        controller.IOE_USB_Frame.setSize(135, 155);
        MemorySpace mem = new MemorySpace(1024);
        IOE_USB ioeusb = new IOE_USB(controller);
        new Emulation(new MC68008(), mem, new InOutHandler(0x100), null).attachIOEUSB(ioeusb, -192);
        controller.IOE_USB_Frame.setIOE_USB(ioeusb);

        mem.writeByte(PORT1, 0x81);
        int lit = 0;
        // Lamps are probed by position as on the IOE panel: bit i at x = 121 - 15i, in the row
        // whose top is y 50.
        for (int i = 0; i < 8; i++) {
            if (controller.IOE_USB_Frame.getComponentAt(115 - 15 * i + 6, 56).isEnabled()) lit |= 1 << i;
        }
        assertEquals(0x81, lit);
    }
}
