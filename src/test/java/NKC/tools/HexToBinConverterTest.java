/*
 * Converts an Intel HEX file through HexToBinConverter's buttons, reached by reflection, with a
 * chooser that always approves the test's file. A good file must fill the dump and enable saving.
 * Converting the same path again after the file is cut short must disable saving and end the log
 * with the error text.
 */
package NKC.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NKC.Controller;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converts through the converter's buttons; its file chooser answers with the test's file.
 */
class HexToBinConverterTest {

    @TempDir
    Path dir;

    private final HexToBinConverter converter;

    HexToBinConverterTest() {
        // The bundle is set before the converter is built, and JUnit builds a new instance, and so
        // a new converter, for each test.
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        converter = new HexToBinConverter();
    }

    @Test
    void aRecordCutShortEndsTheConversionAsAnError() throws Exception {
        Path hex = dir.resolve("FW.HEX");
        // One data record of 3 bytes at 0x0010, whose checksum makes 0x03 + 0x10 + 0x01 + 0x02 +
        // 0x03 + 0xE7 wrap to 0, followed by the end record.
        Files.write(hex, List.of(":03001000010203E7", ":00000001FF"));
        File chosen = hex.toFile();
        field("chooser").set(converter, new JFileChooser() {
            @Override public int showOpenDialog(Component parent) { return APPROVE_OPTION; }
            @Override public File getSelectedFile() { return chosen; }
        });
        click("openButton");
        click("convertButton");
        DefaultListModel<?> dump = (DefaultListModel<?>) field("hexModel").get(converter);
        assertTrue(dump.get(1).toString().startsWith("00000010: 01 02 03 "), dump.get(1).toString());
        assertTrue(((JButton) field("saveButton").get(converter)).isEnabled());

        // the same file, now with its data record cut off
        Files.write(hex, List.of(":0300100001", ":00000001FF"));
        click("convertButton");
        assertFalse(((JButton) field("saveButton").get(converter)).isEnabled());
        String log = ((JTextArea) field("log").get(converter)).getText();
        // reduce keeps the last line of the log.
        assertTrue(log.lines().reduce((first, last) -> last).get().startsWith(Controller.bundle.getString("HB_LOG_ERR")), log);
    }

    private void click(String button) throws ReflectiveOperationException {
        ((JButton) field(button).get(converter)).doClick();
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = HexToBinConverter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
