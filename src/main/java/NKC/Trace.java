package NKC;

import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Trace window: one line per logged instruction, as the emulation writes it.
 */
public class Trace extends JFrame {

    /**
     * The trace the Edit menu acts on; the Controller keeps at most one open.
     */
    private static Trace open;

    private final JTextArea text = new JTextArea();
    private Controller controller;

    public Trace() {
        super(Controller.bundle.getString("MENU_VIEW_TRACE"));
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(new JScrollPane(text));
        // closeTrace saves the geometry and disposes the window.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                controller.closeTrace();
            }
        });
        open = this;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Appends a line. The CPU thread logs too, so the text changes on the Swing thread.
     */
    public void addLine(String line) {
        SwingUtilities.invokeLater(() -> text.append(line + "\n"));
    }

    public static void selectAll() {
        if (open == null) return;
        open.text.selectAll();
        // The menu keeps the focus in the main window, and an unfocused text area hides its
        // selection.
        open.text.getCaret().setSelectionVisible(true);
    }

    public static void copySelection() {
        if (open != null) open.text.copy();
    }

    @Override
    public void dispose() {
        if (open == this) open = null;
        super.dispose();
    }
}
