/*
 * Reads the system clipboard as text; getClipboardContents returns an empty string when there is
 * no text or the read fails.
 */
package NKC;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Reads text from the system clipboard.
 */
public final class ClipboardHandler {

    private ClipboardHandler() { }

    /**
     * The clipboard's text, or "" when it holds none.
     */
    public static String getClipboardContents() {
        try {
            Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return (String) contents.getTransferData(DataFlavor.stringFlavor);
            }
        } catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
            // An IllegalStateException (clipboard busy) or a flavor/IO failure is only logged, and
            // the method falls through to the empty result.
            System.err.println("Clipboard: " + e.getMessage());
        }
        return "";
    }
}
