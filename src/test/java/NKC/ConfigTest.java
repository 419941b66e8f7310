/*
 * Tests the configuration check: each case writes a text into the CONFIG folder under the user
 * home, has a fresh Config read and analyse it, and then inspects the error and warning texts it
 * collects. The bundle is set once before any check runs, and each check reads the file before it
 * analyses it.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Configuration files as the Controller checks them before a start or a switch.
 */
class ConfigTest {

    @BeforeAll
    static void loadTexts() {
        Controller.bundle = ResourceBundle.getBundle("resources.gui.bundle");
    }

    private static Config check(String name, String text) throws IOException {
        Path dir = Path.of(Controller.getUserHome(), "NKCEmu", "CONFIG");
        Files.createDirectories(dir);
        // The file is written as the name plus .txt into the user's real folder, replacing any
        // file of that name; readConfigFile gets the bare name.
        Files.writeString(dir.resolve(name + ".txt"), text);
        Config config = new Config(null);
        config.readConfigFile(name);
        config.analyseConfig();
        return config;
    }

    @Test
    void defaultConfigurationIsValid() throws IOException {
        String text = new String(ConfigTest.class.getResourceAsStream("/resources/user/CONFIG/DEFAULT.txt").readAllBytes());
        // The shipped default is copied under the name SHIPPED, so a DEFAULT file in the user
        // folder is left as it is.
        Config config = check("SHIPPED", text);
        assertFalse(config.hasErrors(), config.getErrorText());
        assertFalse(config.hasWarnings(), config.getWarnText());
    }

    @Test
    void errorsAndWarningsNameTheKey() throws IOException {
        Config config = check("BADCPU", "CPU 6502\nRAM 0 0xFFFF\n");
        assertTrue(config.getErrorText().startsWith("CPU - "), config.getErrorText());

        // No line here gives a CPU, so the first error text is expected to name CPU.
        config = check("NOCPU", "* no processor\nMEMORY 1024 // comment\n");
        assertTrue(config.getErrorText().startsWith("CPU"), config.getErrorText());

        config = check("BADGDP", "CPU 68008\nGDP64K\nRAM 0x8000 0x7FFF\n");
        assertTrue(config.getErrorText().contains("GDP64K - "), config.getErrorText());
        assertTrue(config.getErrorText().contains("RAM - "), config.getErrorText());

        // A card away from its default address only warns, and the text shows the address.
        config = check("MOVEDKEY", "CPU 68008\nKEY 0xFFFFFF00\n");
        assertFalse(config.hasErrors(), config.getErrorText());
        assertTrue(config.getWarnText().startsWith("KEY") && config.getWarnText().contains("FFFFFF00"), config.getWarnText());
    }

    @Test
    void keysLineNamesReturnAndLineFeed() {
        // 'A' stays as it is, 0x42 gives 'B', CR and lf in either case give return and line feed,
        // and foo adds nothing to the array.
        assertArrayEquals(new char[] { 'A', 'B', '\r', '\n' }, new Config(null).ParamToCharList("A 0x42 CR lf foo"));
    }
}
