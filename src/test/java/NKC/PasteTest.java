/*
 * Puts a text with German umlauts and ß on the system clipboard, then clicks the first item of the
 * first menu on a Controller built without its constructor. It then reads the KEY card's data port
 * at 0xFFF68 until it returns 0x80. Each umlaut arrives as two letters and the newline as a
 * carriage return.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.hardware.BareController;
import NKC.hardware.KEY;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ResourceBundle;

import m68k.MC68008;

import org.junit.jupiter.api.Test;

/**
 * Edit → Paste types the clipboard into the keyboard card.
 */
class PasteTest {

    // KEY at -152 in a 1 MB memory space
    private static final int DATA = 0xFFF68, DIL = 0xFFF69;

    @Test
    void pasteMenuTypesTheClipboardWithUmlautsAsTwoLetters() throws Exception {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        // a Controller whose constructor, which starts the whole program, never ran
        Controller controller = BareController.create();
        MemorySpace mem = new MemorySpace(1024);
        controller.key = new KEY();
        new Emulation(new MC68008(), mem, new InOutHandler(0x100), null).attachKEY(controller.key, -152);
        // The string is Ü Ä Ö ü ß followed by a newline.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("\u00dc\u00c4\u00d6\u00fc\u00df\n"), null);

        new Menu(controller).getJMenuBar().getMenu(0).getItem(0).doClick();

        StringBuilder typed = new StringBuilder();
        // DIL is read after every character, before the next read of DATA. A value of 0x80 on DATA
        // ends the loop.
        while (mem.readByte(DATA) != 0x80) {
            typed.append((char) mem.readByte(DATA));
            mem.readByte(DIL);
        }
        // Ü→UE, Ä→AE, Ö→OE, ü→ue, ß→ss, and the newline becomes \r.
        assertEquals("UEAEOEuess\r", typed.toString());
    }
}
