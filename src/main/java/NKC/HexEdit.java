package NKC;

import NKC.memory.MemorySpace;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Memory editor: the main memory as rows of 16 bytes with address, hex bytes and their characters.
 * Cells are read raw with MemorySpace.getByteDirect when they are painted, so cards see no access
 * and nothing is copied. An edited byte goes straight into the main buffer.
 */
public class HexEdit {

    private static final int BYTES_PER_ROW = 16;
    private static final int CHAR_COLUMN = BYTES_PER_ROW + 1;

    /**
     * The newest editor. MemorySpace calls the static write methods only while the Controller holds
     * an editor, and that is always the one created last.
     */
    private static volatile HexEdit editor;

    private final JFrame frame = new JFrame();
    private final MemoryModel model = new MemoryModel();
    private final JTable table = new JTable(model);
    private final JTextField gotoField = new JTextField(8);

    /**
     * Set by the CPU thread on every write, cleared by the timer on the Swing thread, so a running
     * program costs one flag per write and the table repaints at most ten times a second.
     */
    private volatile boolean memoryChanged = false;
    private final Timer refreshTimer = new Timer(100, ev -> refresh());

    private Controller controller;

    public HexEdit() {
        setupGUI();
        editor = this;
        refreshTimer.start();
    }

    public JFrame getMainFrame() {
        return frame;
    }

    public void setController(Controller control) {
        controller = control;
    }

    /**
     * Shows the whole main memory of mem. The cells read the static main buffer, which is the one
     * of the MemorySpace created last.
     */
    public void transferMemoryData(MemorySpace mem) {
        model.mem = mem;
        model.size = mem.size();
        model.fireTableDataChanged();
    }

    // Called from the CPU thread after a write to main memory.
    public static void writeByte(int addr, int value) {
        editor.memoryChanged = true;
    }

    public static void writeWord(int addr, int value) {
        editor.memoryChanged = true;
    }

    public static void writeLong(int addr, int value) {
        editor.memoryChanged = true;
    }

    private void refresh() {
        if (memoryChanged) {
            memoryChanged = false;
            // An update of all rows keeps selection and editing; the table repaints only what is
            // visible.
            model.fireTableRowsUpdated(0, model.getRowCount() - 1);
        }
    }

    private void setupGUI() {
        frame.setTitle(Controller.bundle.getString("MENU_VIEW_HEXEDIT"));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(getWindowAdapter());
        frame.setLayout(new BorderLayout());

        Font font = new Font("Monospaced", Font.PLAIN, 12);
        table.setFont(font);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTableHeader().setReorderingAllowed(false);
        table.setCellSelectionEnabled(true);
        // Typing on a cell replaces its value instead of appending to it.
        JTextField field = new JTextField();
        field.setFont(font);
        table.setDefaultEditor(Object.class, new DefaultCellEditor(field) {
            @Override
            public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column) {
                Component c = super.getTableCellEditorComponent(t, value, isSelected, row, column);
                field.selectAll();
                return c;
            }
        });
        int charWidth = table.getFontMetrics(font).charWidth('0');
        TableColumnModel columns = table.getColumnModel();
        for (int i = 0; i <= CHAR_COLUMN; i++) {
            int chars = (i == 0) ? 9 : (i == CHAR_COLUMN) ? BYTES_PER_ROW + 2 : 4;
            columns.getColumn(i).setPreferredWidth(charWidth * chars);
            columns.getColumn(i).setWidth(charWidth * chars);
        }
        table.setPreferredScrollableViewportSize(new Dimension(columns.getTotalColumnWidth(), table.getRowHeight() * 24));

        JPanel gotoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        gotoPanel.add(new JLabel(Controller.bundle.getString("HEXEDIT_GOTO")));
        gotoField.setFont(font);
        gotoField.addActionListener(ev -> gotoAddress());
        gotoPanel.add(gotoField);

        frame.add(gotoPanel, BorderLayout.NORTH);
        frame.add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        frame.pack();
        // The Controller's default bounds are narrower than the table; a window never gets smaller
        // than its minimum size.
        frame.setMinimumSize(new Dimension(frame.getWidth(), 200));
    }

    /**
     * Selects and shows the byte at the hex address in the go-to field, e.g. "1F00". Anything else
     * only beeps.
     */
    private void gotoAddress() {
        int addr;
        try {
            addr = Integer.parseInt(gotoField.getText().trim(), 16);
        } catch (NumberFormatException e) {
            addr = -1;
        }
        if (addr < 0 || addr >= model.size) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        table.changeSelection(addr / BYTES_PER_ROW, 1 + addr % BYTES_PER_ROW, false, false);
        table.requestFocusInWindow();
    }

    private WindowAdapter getWindowAdapter() {
        return new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent we) {
                refreshTimer.stop();
                // setController must have been called before the window closes.
                controller.closeHexEdit();
            }

            @Override
            public void windowActivated(WindowEvent we) {
                // Activating the Controller turns the emulated keyboard back on; keys typed here
                // belong to the editor.
                Controller.disableKeyDispatcher();
            }
        };
    }

    /**
     * Column 0 is the row's address, columns 1..16 its bytes in hex, column 17 their characters.
     */
    private static class MemoryModel extends AbstractTableModel {

        private int size = 0;
        private MemorySpace mem;

        @Override
        public int getRowCount() {
            return size / BYTES_PER_ROW;
        }

        @Override
        public int getColumnCount() {
            return CHAR_COLUMN + 1;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return Controller.bundle.getString("HEXEDIT_ADDRESS");
            }
            if (column == CHAR_COLUMN) {
                return Controller.bundle.getString("HEXEDIT_CHARS");
            }
            return String.format("%X", column - 1);
        }

        @Override
        public Object getValueAt(int row, int column) {
            int addr = row * BYTES_PER_ROW;
            if (column == 0) {
                return String.format("%06X", addr);
            }
            if (column == CHAR_COLUMN) {
                StringBuilder chars = new StringBuilder(BYTES_PER_ROW);
                for (int i = 0; i < BYTES_PER_ROW; i++) {
                    int b = MemorySpace.getByteDirect(addr + i);
                    chars.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                }
                return chars.toString();
            }
            return String.format("%02X", MemorySpace.getByteDirect(addr + column - 1));
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column > 0 && column < CHAR_COLUMN;
        }

        /**
         * Takes a hex byte "00".."FF"; other input leaves the memory as it was.
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
            int b;
            try {
                b = Integer.parseInt(value.toString().trim(), 16);
            } catch (NumberFormatException e) {
                return;
            }
            if (b < 0 || b > 0xff) {
                return;
            }
            // Raw, like the display: the byte shown changes whatever the memory type, and no card
            // sees a write. RAM and ROM handlers read this buffer, so the program reads it too.
            // An EEPROM byte is written through its handler as well, so it reaches the area's file.
            int addr = row * BYTES_PER_ROW + column - 1;
            MemorySpace.setByteDirect(addr, b);
            if (mem.getType(addr) == MemorySpace.MEMTYPE_EEPROM) {
                mem.mainhandlers[addr].setByte(addr, b);
            }
            fireTableRowsUpdated(row, row);
        }
    }
}
