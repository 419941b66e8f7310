/*
 * Drives CPM68KImgExplorer through its buttons, reached by reflection, on a fresh 819200-byte
 * image filled with 0xE5 before every test. Two Chosen choosers go into its fields: one answers
 * open and save with the image, the other with whatever file importFile wrote last. The tests read
 * the saved image back and check the first directory entry's name, record count and block list.
 * They also check the log for refusals of a duplicate name, a full disk and a full directory.
 */
package NKC.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NKC.Controller;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Imports into an empty 800 kByte image through the explorer's buttons; the file choosers answer
 * with the file the test names.
 */
class CPM68KImgExplorerTest {

    /**
     * The directory starts 20480 bytes into the image, and its 256 entries of 32 bytes fill 8192
     * bytes, which is four blocks of 2048, so the first data block is number 4.
     */
    private static final int DIR = 4 * 5 * 1024, BLOCK = 2048;

    @TempDir
    Path dir;

    private CPM68KImgExplorer explorer;
    private final Chosen files = new Chosen();
    private Path image;

    /** A chooser that approves at once with the file set last. */
    private static class Chosen extends JFileChooser {
        File next;

        @Override public int showOpenDialog(Component parent) { return APPROVE_OPTION; }
        @Override public int showSaveDialog(Component parent) { return APPROVE_OPTION; }
        @Override public File getSelectedFile() { return next; }
    }

    @BeforeEach
    void openEmptyImage() throws Exception {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        explorer = new CPM68KImgExplorer();
        image = dir.resolve("DISK.IMG");
        byte[] empty = new byte[819200];
        Arrays.fill(empty, (byte) 0xE5);
        Files.write(image, empty);
        Chosen images = new Chosen();
        images.next = image.toFile();
        field("imgChooser").set(explorer, images);
        field("fileChooser").set(explorer, files);
        click("openButton");
    }

    @Test
    void aFileOfOneBlockTakesOneBlock() throws Exception {
        byte[] data = importFile("A.BIN", BLOCK);
        click("saveButton");

        byte[] img = Files.readAllBytes(image);
        byte[] entry = Arrays.copyOfRange(img, DIR, DIR + 32);
        assertEquals("A       BIN", new String(entry, 1, 11, "US-ASCII"));
        // 2048 bytes make 16 records of 128 bytes.
        assertEquals(16, entry[15]);
        // The first allocation byte names block 4, the first after the directory, and the data is
        // then found at DIR + 4 * BLOCK.
        assertArrayEquals(new byte[] {4, 0, 0, 0}, Arrays.copyOfRange(entry, 16, 20));
        assertArrayEquals(data, Arrays.copyOfRange(img, DIR + 4 * BLOCK, DIR + 5 * BLOCK));
    }

    @Test
    void aNameWithoutExtensionIsNotImportedTwice() throws Exception {
        importFile("NOEXT", 100);
        importFile("NOEXT", 100);
        click("saveButton");

        byte[] img = Files.readAllBytes(image);
        // The second entry still holds the 0xE5 fill, so the repeated name wrote nothing.
        assertEquals((byte) 0xE5, img[DIR + 32]);
        assertTrue(log().contains(Controller.bundle.getString("DE_ERR_EXISTS")));
    }

    @Test
    void aFullDiskRefusesTheNextFile() throws Exception {
        // 386 blocks lie between the directory and the end of the image.
        importFile("BIG.BIN", 386 * BLOCK);
        // Even one byte needs a whole block, and none is left.
        importFile("ONE.BIN", 1);
        assertTrue(log().endsWith(Controller.bundle.getString("DE_ERR_DISKFULL") + "\n"));
    }

    @Test
    void aFileOfTwoEntriesIsRefusedWithOneEntryFree() throws Exception {
        // 255 of the 256 directory entries hold an empty file
        byte[] img = Files.readAllBytes(image);
        for (int i = 0; i < 255; i++) {
            int at = DIR + 32 * i;
            // Zeroing the entry replaces the 0xE5 fill, and its 11 name bytes are F, seven digits
            // and three spaces.
            Arrays.fill(img, at, at + 32, (byte) 0);
            System.arraycopy(String.format("F%07d   ", i).getBytes("US-ASCII"), 0, img, at + 1, 11);
        }
        Files.write(image, img);
        // Reopens the image so the explorer reads the filled directory.
        click("openButton");

        // 16 KB and one byte take a second entry
        importFile("BIG.BIN", 8 * BLOCK + 1);
        assertTrue(log().endsWith(Controller.bundle.getString("DE_ERR_DIRFULL") + "\n"));
    }

    private byte[] importFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7);
        }
        files.next = dir.resolve(name).toFile();
        Files.write(files.next.toPath(), data);
        click("importButton");
        return data;
    }

    private void click(String button) throws ReflectiveOperationException {
        ((JButton) field(button).get(explorer)).doClick();
    }

    private String log() throws ReflectiveOperationException {
        return ((JTextArea) field("log").get(explorer)).getText();
    }

    /**
     * Opens the named private field of the explorer, used for its buttons, choosers and log.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field f = CPM68KImgExplorer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
