/*
 * Removes the NKCEmu folder under the user home, then builds and shows a full Controller on the
 * event thread. It checks that the default configuration file and nine subfolders now exist and
 * that the emulation is running. The Controller is stopped and disposed in finally.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The program's start with a fresh user folder.
 */
class StartTest {

    @Test
    void firstStartCreatesTheUserFolderAndRunsTheDefaultConfiguration() throws Exception {
        File home = new File(Controller.getUserHome(), "NKCEmu");
        // Passes when the folder is absent or was fully deleted.
        assertTrue(!home.exists() || deleteTree(home));
        // A one-element array lets the lambda hand the Controller back.
        Controller[] started = new Controller[1];
        SwingUtilities.invokeAndWait(() -> {
            started[0] = new Controller();
            started[0].setVisible(true);
        });
        try {
            assertTrue(new File(home, "CONFIG/DEFAULT.txt").isFile());
            for (String folder : new String[] { "BOOT", "ROMS", "DISKS", "CAS", "PROMER", "CENT", "SER", "IOEUSB", "EEPROMS" }) {
                assertTrue(new File(home, folder).isDirectory(), folder);
            }
            assertTrue(started[0].isRunning());
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                started[0].doStop();
                started[0].dispose();
            });
        }
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        // Children go first because File.delete fails on a non-empty directory. listFiles gives
        // null for a plain file.
        if (children != null) for (File child : children) deleteTree(child);
        return file.delete();
    }
}
