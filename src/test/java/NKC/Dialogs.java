package NKC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Answers the program's modal dialogs from a test: finds a component in a window on screen.
 */
public final class Dialogs {

    private Dialogs() {
    }

    public static <T extends Component> T showing(Class<T> type, Predicate<T> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                T found = window.isShowing() ? find(window, type, match) : null;
                if (found != null) return found;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /** Approves the file chooser on screen with the given files. */
    public static void choose(File... files) throws Exception {
        JFileChooser chooser = showing(JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
            else chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
        });
    }

    /** The first component of the type that matches, in c or below it. */
    public static <T extends Component> T find(Component c, Class<T> type, Predicate<T> match) {
        if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
