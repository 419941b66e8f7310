/*
 * Opens the Settings dialog on a shared Controller made without its constructor, whose appDataPath
 * is set by hand. One test stores the Language preference "ES" and expects the third language
 * option to be selected. The other drives the user-folder dialogs through their buttons and a
 * folder chooser on the event thread. It then expects DEFAULT.txt in the chosen folder and that
 * folder in the UserDataFolder preference. Each preference it sets is removed in finally.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NKC.hardware.BareController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Settings dialog, opened on a Controller whose constructor, which starts the whole program,
 * never ran.
 */
class SettingsTest {

    private static Controller controller;

    @BeforeAll
    static void bareController() throws Exception {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
        controller = BareController.create();
        // The constructor never ran, so the folder the dialog works from is set here.
        controller.appDataPath = Path.of(Controller.getUserHome(), "NKCEmu");
    }

    private static String text(String key) {
        return Controller.bundle.getString(key);
    }

    @Test
    void aStoredSpanishIsTheChosenLanguage() throws Exception {
        Controller.preferences.put("Language", "ES");
        try {
            Settings settings = new Settings(controller);
            // The predicate accepts any combo box, so the first one found is taken.
            JComboBox<?> languages = Dialogs.find(settings, JComboBox.class, c -> true);
            // The stored code "ES" is shown as the text of SETTINGS_LANG_OPT3.
            assertEquals(text("SETTINGS_LANG_OPT3"), languages.getSelectedItem());
            settings.dispose();
        } finally {
            Controller.preferences.remove("Language");
        }
    }

    @Test
    void aNewUserFolderGetsTheUserFiles(@TempDir Path folder) throws Exception {
        Settings settings = new Settings(controller);
        try {
            // The click runs later on the event thread, so this thread can go on to look for the
            // dialog it opens.
            SwingUtilities.invokeLater(Dialogs.find(settings, JButton.class,
                    b -> text("SETTINGS_USERFOLDER_BUTTON").equals(b.getText()))::doClick);
            JButton browse = Dialogs.showing(JButton.class, b -> text("SETTINGS_USER_DLG_BUTTON").equals(b.getText()));
            SwingUtilities.invokeLater(browse::doClick);
            Dialogs.choose(folder.toFile());
            // The save button is taken only once it is enabled, after a folder has been chosen.
            JButton ok = Dialogs.showing(JButton.class, b -> text("SETTINGS_USER_BUT_SAVE").equals(b.getText()) && b.isEnabled());
            // invokeAndWait lets the save finish before the file and the preference are checked.
            SwingUtilities.invokeAndWait(ok::doClick);

            assertTrue(Files.isRegularFile(folder.resolve("NKCEmu/CONFIG/DEFAULT.txt")));
            // The preference holds the chosen folder itself, not its NKCEmu subfolder.
            assertEquals(folder.toString(), Controller.preferences.get("UserDataFolder", null));
        } finally {
            Controller.preferences.remove("UserDataFolder");
            settings.dispose();
        }
    }
}
