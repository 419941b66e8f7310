/*
 * Runs FileJoinerApp on screen and answers its dialogs from the test thread through Dialogs.
 * Before each test, the joiner is built and shown on the event thread, two parts of 3 and 4 bytes
 * are written, and the select button picks both. After each test every window is disposed, so no
 * dialog is left over for the next test.
 */
package NKC.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.Controller;
import NKC.Dialogs;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Joins parts through the joiner's buttons; the tests answer its file choosers on screen.
 */
class FileJoinerAppTest {

    @TempDir
    Path dir;

    private FileJoinerApp joiner;
    private Path a, b;

    @BeforeEach
    void chooseTwoParts() throws Exception {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        SwingUtilities.invokeAndWait(() -> {
            joiner = new FileJoinerApp();
            joiner.setVisible(true);
        });
        a = Files.writeString(dir.resolve("A.BIN"), "abc");
        b = Files.writeString(dir.resolve("B.BIN"), "defg");
        // invokeLater returns at once, which leaves the test thread free to answer the chooser
        // that the click opens.
        SwingUtilities.invokeLater(button("JOIN_BUT_SELECT")::doClick);
        Dialogs.choose(a.toFile(), b.toFile());
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    @Test
    void thePartsAreJoinedInListOrder() throws Exception {
        Path out = dir.resolve("OUT.BIN");
        SwingUtilities.invokeLater(button("JOIN_BUT_JOIN")::doClick);
        Dialogs.choose(out.toFile());
        // Waits until the event thread has finished the join before the file is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("abcdefg", Files.readString(out));
    }

    @Test
    void aPartIsNotTakenAsTheOutput() throws Exception {
        SwingUtilities.invokeLater(button("JOIN_BUT_JOIN")::doClick);
        Dialogs.choose(a.toFile());
        JOptionPane message = Dialogs.showing(JOptionPane.class, p -> true);
        assertEquals(Controller.bundle.getString("JOIN_ERR_OUTPUT"), message.getMessage());
        // Part A still holds its 3 bytes, so it was not overwritten.
        assertEquals("abc", Files.readString(a));
    }

    private JButton button(String key) throws InterruptedException {
        // Finds the showing button whose text is the bundle string for key.
        return Dialogs.showing(JButton.class, button -> Controller.bundle.getString(key).equals(button.getText()));
    }
}
