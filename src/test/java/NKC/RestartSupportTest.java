/*
 * Sets the three JVM properties that the private static buildRestartCommand reads, calls it
 * through reflection, and compares the arguments after its first element. A jar start comes back
 * as -jar and a module start as -p and -m. The properties are restored afterwards.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The command that a configuration switch or a Settings save starts the program again with.
 */
class RestartSupportTest {

    /**
     * restartWith sets these by index: command, class path, module path.
     */
    private static final String[] KEYS = { "sun.java.command", "java.class.path", "jdk.module.path" };

    private static List<?> restartWith(String command, String classPath, String modulePath) throws Exception {
        System.setProperty(KEYS[0], command);
        System.setProperty(KEYS[1], classPath);
        System.setProperty(KEYS[2], modulePath);
        Method build = RestartSupport.class.getDeclaredMethod("buildRestartCommand");
        // The method is private, so it must be made accessible before invoke.
        build.setAccessible(true);
        List<?> cmd = (List<?>) build.invoke(null);
        // The first element is left out of every comparison.
        return cmd.subList(1, cmd.size());
    }

    @Test
    void theSameJarOrModuleStartsAgain() throws Exception {
        // The properties belong to the whole JVM, so their earlier values are saved and put back
        // in finally.
        String[] saved = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) saved[i] = System.getProperty(KEYS[i]);
        try {
            // When the command equals the class path, the jar is started with -jar and its path
            // stays one argument, space included.
            assertEquals(List.of("-jar", "/opt/NKC Emu/nkcemu.jar"),
                    restartWith("/opt/NKC Emu/nkcemu.jar", "/opt/NKC Emu/nkcemu.jar", ""));
            // An empty class path with a module path gives -p with that path and -m with the
            // module/class from the command.
            assertEquals(List.of("-p", "/opt/mods", "-m", "nkc/NKC.Controller"),
                    restartWith("nkc/NKC.Controller", "", "/opt/mods"));
        } finally {
            for (int i = 0; i < KEYS.length; i++) {
                // An unset property is cleared, because System.setProperty does not take a null
                // value.
                if (saved[i] == null) System.clearProperty(KEYS[i]);
                else System.setProperty(KEYS[i], saved[i]);
            }
        }
    }
}
