/*
 * Checks three things about the hex editor. First, its table model writes edited bytes into a
 * MemorySpace, ignores input that is not hex or is too large for a byte, and shows memory written
 * through HexEdit's static write call. Second, an edited EEPROM byte reaches the EEPROM's file.
 * Third, the goto field selects an address. Each test gets a fresh 1 MB memory space with RAM over
 * 0..0xFFFF, loaded into a new editor whose table is found by searching its frame.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NKC.memory.MemorySpace;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HexEditTest {

    private MemorySpace mem;
    private HexEdit hexedit;
    private JTable table;

    @BeforeEach
    void setUp() {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        mem = new MemorySpace(1024);
        mem.deactivateBANKBOOT();
        // Turning the boot bank off and making 0..0xFFFF RAM lets the writes at 0x1234 and 0x2000
        // below land.
        mem.setRAM(0, 0xFFFF);
        hexedit = new HexEdit();
        hexedit.transferMemoryData(mem);
        table = find(hexedit.getMainFrame(), JTable.class);
    }

    @Test
    void editsReachMemoryAndProgramWritesShow() throws Exception {
        TableModel model = table.getModel();
        // 65536 rows of 16 bytes cover the whole 1 MB space.
        assertEquals(65536, model.getRowCount());

        // Row 0x123, byte column 4 is address 0x1234.
        model.setValueAt("a5", 0x123, 5);
        // Column 0 holds the address, so column 5 is byte 4: 0x123 × 16 + 5 − 1 = 0x1234.
        // Lowercase hex is accepted.
        assertEquals(0xA5, mem.readByte(0x1234));
        // "1FF" does not fit in a byte and "xy" is not hex, so neither write changes the byte.
        model.setValueAt("1FF", 0x123, 5);
        model.setValueAt("xy", 0x123, 5);
        assertEquals(0xA5, mem.readByte(0x1234));

        CountDownLatch shown = new CountDownLatch(1);
        model.addTableModelListener(e -> {
            // Row 0x200 holds addresses 0x2000..0x200F.
            if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() <= 0x200 && e.getLastRow() >= 0x200) {
                shown.countDown();
            }
        });
        // The long goes in big-endian, so 0x2000..0x2003 hold 41 42 43 44.
        mem.writeLong(0x2000, 0x41424344);
        // What MemorySpace calls while the Controller holds the editor.
        HexEdit.writeLong(0x2000, 0x41424344);
        // The address column shows six hex digits.
        assertEquals("002000", model.getValueAt(0x200, 0));
        // Column 4 is 0x2003, the last byte of the long.
        assertEquals("44", model.getValueAt(0x200, 4));
        // Column 17 shows the row as characters, with a dot for each byte that does not print,
        // here the twelve zero bytes.
        assertEquals("ABCD............", model.getValueAt(0x200, 17));
        // The update event may arrive on another thread, so the latch waits up to two seconds.
        assertTrue(shown.await(2, TimeUnit.SECONDS));
    }

    @Test
    void anEditedEepromByteReachesItsFile() throws Exception {
        Path file = Path.of(Controller.getUserHome(), "NKCEmu", "EEPROMS", "HEXEDIT.EEP");
        Files.createDirectories(file.getParent());
        // Deleting the file first means the byte read below can only come from this edit.
        Files.deleteIfExists(file);
        mem.setEEPROM(0x8000, 0x80FF, "HEXEDIT.EEP");
        // Row 0x800, column 2 is address 0x8001, which is offset 1 in the file mapped at 0x8000.
        table.getModel().setValueAt("42", 0x800, 2);
        assertEquals(0x42, Files.readAllBytes(file)[1]);
    }

    @Test
    void gotoSelectsTheByte() {
        JTextField gotoField = find(hexedit.getMainFrame(), JTextField.class);
        // The surrounding spaces are dropped. 0xFFFFF is the last byte, so row 0xFFFF and column
        // 16 are selected.
        gotoField.setText(" fffff ");
        gotoField.postActionEvent();
        assertEquals(0xFFFF, table.getSelectedRow());
        assertEquals(16, table.getSelectedColumn());

        // 0x100000 lies past the end of memory and "zz" is not hex, so the earlier selection
        // stays.
        gotoField.setText("100000");
        gotoField.postActionEvent();
        gotoField.setText("zz");
        gotoField.postActionEvent();
        assertEquals(0xFFFF, table.getSelectedRow());
    }

    /**
     * Searches depth first and returns the first component of the type, or null if there is none.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
