package NKC;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;

import javax.swing.JOptionPane;

/**
 * Starts a new instance of the application and then ends this JVM.
 */
public class RestartSupport {

    public static void restartApp() {
        // The new process reads the preferences at its start, so what this one put is stored first.
        try { Controller.preferences.flush(); } catch (BackingStoreException ignored) { }
        try {

            String jp = System.getProperty("jpackage.app-path");
            // On Windows with a jpackage launcher, explorer.exe starts the executable as a
            // separate process.
            if (isWindows() && jp != null && !jp.isBlank()) {
                new ProcessBuilder("explorer.exe", jp).start();
                exitSoon(); return;
            }
            List<String> cmd = buildRestartCommand();
            new ProcessBuilder(cmd).start();
            exitSoon();
        } catch (IOException ex) {
            // On failure the current instance keeps running and only a message is shown.
            JOptionPane.showMessageDialog(null,
                    "restartApplication() failed:\n\n" + ex.getMessage());
        }
    }

    private static void exitSoon() {
        new Thread(() -> {
            // The delay gives the new process time to start before System.exit ends this one. An
            // interrupt only shortens the wait.
            try { Thread.sleep(700); } catch (InterruptedException ignored) {}
            System.exit(0);
        }, "App-Restarter").start();
    }

    private static List<String> buildGenericJavaRelaunch() throws IOException {
        String javaBin = Paths.get(System.getProperty("java.home"), "bin",
                isWindows() ? "java.exe" : "java").toString();

        String sunCmd = System.getProperty("sun.java.command", "").trim();
        if (sunCmd.isEmpty()) throw new IOException("sun.java.command not set");

        String first = sunCmd.split("\\s+")[0]; // FQCN, JAR-Path or Modul-Name
        // With -jar the class path is the jar's whole path, which may hold blanks.
        String jar = System.getProperty("java.class.path", "");
        if (jar.endsWith(".jar") && sunCmd.startsWith(jar)) {
            return Arrays.asList(javaBin, "-jar", jar);
        } else if (first.contains("/")) {  // likely modul
            return Arrays.asList(javaBin, "-p", System.getProperty("jdk.module.path", ""), "-m", first);
        } else {
            // class main-method from classpath
            String cp = System.getProperty("java.class.path", "");
            if (cp.isEmpty()) throw new IOException("java.class.path is empty");
            return Arrays.asList(javaBin, "-cp", cp, first);
        }
    }

    private static List<String> buildRestartCommand() throws IOException {
        // binary runtime
        String jp = System.getProperty("jpackage.app-path");

        if (isWindows() && jp != null && !jp.isBlank()) {
            String quotedExe = "\"" + jp + "\"";
            // The empty "" is the window title for start. Without it, the quoted path would be
            // taken as the title.
            return Arrays.asList("cmd", "/c", "start", "\"\"", quotedExe);
        }

        //  Mac: Open the .app bundle like a user (detached, hides parentage)
        if (jp != null && !jp.isBlank() && Files.isExecutable(Path.of(jp))) {
            if (isMac()) {
                // launcher like: /…/AppName.app/Contents/MacOS/Launcher
                Path exe = Path.of(jp);
                Path bundle = findAppBundleRoot(exe);
                if (bundle != null) {
                    // open -n starts a new instance even while this one is still running.
                    return List.of("open", "-n", bundle.toString());
                }
            }
            // Other *nix or if the .app could fail to be found: start the launcher directly
            return List.of(jp);
        }

        // no native launcher: relaunch via the java binary of the running runtime
        String javaBin = Paths.get(System.getProperty("java.home"), "bin",
                isWindows() ? "java.exe" : "java").toString();

        String sunCmd = System.getProperty("sun.java.command", "").trim();
        if (sunCmd.isEmpty()) throw new IOException("sun.java.command not set");

        // Only the jar, module or main class is reused, so the program arguments and JVM options
        // of the current run are not passed on.
        String firstToken = sunCmd.split("\\s+")[0];
        // The .jar test must come before the "/" test, because a jar path can also contain "/".
        // With -jar the class path is the jar's whole path, which may hold blanks.
        String jar = System.getProperty("java.class.path", "");
        if (jar.endsWith(".jar") && sunCmd.startsWith(jar)) {
            return Arrays.asList(javaBin, "-jar", jar);
        } else if (firstToken.contains("/")) {
            // A module is found again on the module path it was started from.
            return Arrays.asList(javaBin, "-p", System.getProperty("jdk.module.path", ""), "-m", firstToken);
        } else {
            String cp = System.getProperty("java.class.path", "");
            if (cp.isEmpty()) throw new IOException("java.class.path is empty");
            return Arrays.asList(javaBin, "-cp", cp, firstToken);
        }
    }

    private static Path findAppBundleRoot(Path launcherExe) {
        // .../XXX.app/Contents/MacOS/Launcher → go up 3 levels → .../XXX.app
        Path p = launcherExe;
        // Example: /Apps/Foo.app/Contents/MacOS/Foo gives /Apps/Foo.app. The result is null if the
        // path is shorter or does not end in .app.
        for (int i=0;i<3 && p!=null;i++) p = p.getParent();
        return (p != null && p.toString().endsWith(".app")) ? p : null;
    }

    public static boolean isMac() { return System.getProperty("os.name").toLowerCase().contains("mac"); }
    public static boolean isWindows() { return System.getProperty("os.name").toLowerCase().contains("win"); }
}
