/*
 * Builds a Swing window that concatenates user-chosen files into one output file, in list order,
 * and shows a CRC32 of the joined bytes. The list model is the shared state. chooseFiles fills it,
 * and the arrow buttons, the context menu and the drag-and-drop transfer handler reorder or shrink
 * it. After every such change recomputeCrcPreview rereads all listed files to refresh the preview
 * label. startJoining asks for an output path, rejects a path that is itself a listed part and
 * confirms overwrites. It then streams every part into the output while updating a CRC32, and puts
 * the final value in the same label.
 */
package NKC.tools;

import NKC.Controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * A single window; all work, including file reading, runs synchronously inside the Swing listeners
 * that trigger it.
 */
public class FileJoinerApp extends JFrame {

    /**
     * Element order is the join order, read by startJoining, recomputeCrcPreview and the transfer
     * handler's cast to DefaultListModel.
     */
    private DefaultListModel<File> fileListModel;
    private JButton startButton;
    private JList<File> fileList;
    /**
     * Shows one of four things: the preview CRC, a dash for an empty list, the localized error
     * text, or the CRC of the bytes just written by a join.
     */
    private JLabel crcPreviewLabel;
    private JLabel crcTitleLabel;

    /**
     * These three start disabled and are switched together by the selection listener, so they are
     * usable only while a row is selected.
     */
    private JButton upBtn;
    private JButton downBtn;
    private JButton removeBtn;

    public FileJoinerApp() {
        setTitle(Controller.bundle.getString("JOIN_TITLE"));

        setSize(700, 480);
        // Closing disposes only this window rather than ending the JVM, so the rest of the
        // application keeps running.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);

        initUI();
    }

    private void initUI() {
        // Main left panel with vertical layout
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Description at top
        JTextArea description = new JTextArea(Controller.bundle.getString("JOIN_DESCR"));
        description.setEditable(false);
        description.setFocusable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        // Matching the panel background makes the read-only text area look like a wrapped label.
        description.setBackground(leftPanel.getBackground());
        description.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Select button
        JButton chooseButton = new JButton(Controller.bundle.getString("JOIN_BUT_SELECT"));
        chooseButton.setMargin(new Insets(5, 20, 5, 20));
        // An unbounded maximum width lets the Y-axis BoxLayout stretch the button across the
        // panel; the height stays pinned to its preferred height.
        chooseButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, chooseButton.getPreferredSize().height));
        chooseButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        chooseButton.addActionListener(e -> chooseFiles());
        // List of selected files

        fileListModel = new DefaultListModel<>();
        fileList = new JList<>(fileListModel);

        // Single selection
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Enable drag & drop reordering within the list
        fileList.setDragEnabled(true);
        fileList.setDropMode(DropMode.INSERT);
        // The callback makes a drag-and-drop reorder refresh the CRC preview, just as the buttons
        // do.
        fileList.setTransferHandler(new ListReorderTransferHandler(fileList, this::recomputeCrcPreview));

        // Context menu
        JPopupMenu popup = new JPopupMenu();
        JMenuItem miUp = new JMenuItem(Controller.bundle.getString("JOIN_MENU_UP"));
        JMenuItem miDown = new JMenuItem(Controller.bundle.getString("JOIN_MENU_DN"));
        JMenuItem miDel = new JMenuItem(Controller.bundle.getString("JOIN_MENU_DEL"));

        miUp.addActionListener(e -> moveSelected(-1));
        miDown.addActionListener(e -> moveSelected(1));
        miDel.addActionListener(e -> removeSelected());

        popup.add(miUp);
        popup.add(miDown);
        popup.addSeparator();
        popup.add(miDel);

        fileList.addMouseListener(new MouseAdapter() {
            // Called from both press and release, because platforms differ on which of the two
            // events reports isPopupTrigger.
            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // locationToIndex returns the nearest row and gives -1 only for an empty list,
                    // so a right-click anywhere selects a row before the menu acts on the
                    // selection.
                    int idx = fileList.locationToIndex(e.getPoint());
                    if (idx >= 0) {
                        fileList.setSelectedIndex(idx);
                        popup.show(fileList, e.getX(), e.getY());
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }
        });

        // Enable/disable buttons based on selection
        fileList.addListSelectionListener(e -> {
            // The fields are read inside the lambda, so they only need to be assigned before the
            // first selection event, which happens after initUI finishes.
            boolean hasSelection = !fileList.isSelectionEmpty();
            upBtn.setEnabled(hasSelection);
            downBtn.setEnabled(hasSelection);
            removeBtn.setEnabled(hasSelection);
        });

        JScrollPane fileScroll = new JScrollPane(fileList);
        fileScroll.setPreferredSize(new Dimension(260, 260));
        fileScroll.setBorder(BorderFactory.createTitledBorder(Controller.bundle.getString("JOIN_LIST_TITLE")));
        fileScroll.setAlignmentX(Component.LEFT_ALIGNMENT);


        JPanel controlsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        controlsRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        upBtn = new JButton("▲");
        upBtn.setEnabled(false);
        upBtn.setToolTipText(Controller.bundle.getString("JOIN_BUT_UP_TTT"));
        upBtn.addActionListener(e -> moveSelected(-1));

        downBtn = new JButton("▼");
        downBtn.setEnabled(false);
        downBtn.setToolTipText(Controller.bundle.getString("JOIN_BUT_DN_TTT"));
        downBtn.addActionListener(e -> moveSelected(1));

        removeBtn = new JButton("✕");
        removeBtn.setEnabled(false);
        removeBtn.setToolTipText(Controller.bundle.getString("JOIN_BUT_DEL_TTT"));
        removeBtn.addActionListener(e -> removeSelected());

        controlsRow.add(upBtn);
        controlsRow.add(downBtn);
        controlsRow.add(removeBtn);

        // visual separator (small gap + line)
        controlsRow.add(Box.createHorizontalStrut(16));
        // The instance initializer of this anonymous subclass gives the vertical separator a
        // visible height; FlowLayout uses preferred sizes.
        controlsRow.add(new JSeparator(SwingConstants.VERTICAL) {{
            setPreferredSize(new Dimension(2, 18));
        }});
        controlsRow.add(Box.createHorizontalStrut(16));

        crcTitleLabel = new JLabel(Controller.bundle.getString("JOIN_CRC_PREV"));
        crcPreviewLabel = new JLabel("");

        controlsRow.add(crcTitleLabel);
        controlsRow.add(crcPreviewLabel);

        // Start button at bottom
        startButton = new JButton(Controller.bundle.getString("JOIN_BUT_JOIN"));
        // Stays disabled until chooseFiles or removeSelected finds the list non-empty.
        startButton.setEnabled(false);
        startButton.setMargin(new Insets(5, 20, 5, 20));
        // Borrows chooseButton's height so both full-width buttons line up at the same size.
        startButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, chooseButton.getPreferredSize().height));
        startButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        startButton.addActionListener(e -> startJoining());
        // Add all components to left panel
        leftPanel.add(description);
        leftPanel.add(Box.createVerticalStrut(10));
        leftPanel.add(chooseButton);
        leftPanel.add(Box.createVerticalStrut(10));
        leftPanel.add(fileScroll);
        leftPanel.add(Box.createVerticalStrut(8));
        leftPanel.add(controlsRow);
        leftPanel.add(Box.createVerticalStrut(20));
        leftPanel.add(startButton);
        // Add panel to main frame
        setLayout(new BorderLayout());
        add(leftPanel, BorderLayout.CENTER);
    }

    private void chooseFiles() {
        JFileChooser fileChooser = new JFileChooser();

        // A stored path is used only if it still names a directory; otherwise the chooser keeps
        // its default start folder.
        String lastFolder = Controller.preferences.get("LastPath-FileJoiner", null);
        if (lastFolder != null) {
            File dir = new File(lastFolder);
            if (dir.isDirectory()) {
                fileChooser.setCurrentDirectory(dir);
            }
        }
        fileChooser.setDialogTitle(Controller.bundle.getString("JOIN_DLG_TITLE"));
        fileChooser.setMultiSelectionEnabled(true);
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // A new selection replaces the list instead of appending to it; cancelling the dialog
            // leaves the list untouched.
            fileListModel.clear();
            File[] selected = fileChooser.getSelectedFiles();
            for (File f : selected) fileListModel.addElement(f);
            if (!fileListModel.isEmpty()) fileList.setSelectedIndex(0);
            // Guards the case where the chooser is approved with no files selected.
            startButton.setEnabled(fileListModel.size() > 0);
            recomputeCrcPreview();
            // Saves the folder the chooser ended in, so the next call opens there.
            Controller.preferences.put("LastPath-FileJoiner", fileChooser.getCurrentDirectory().getAbsolutePath());

        }
    }

    /**
     * dir is -1 for up and +1 for down. With [A,B,C], idx 1 and dir +1, B is removed giving [A,C]
     * and reinserted at 2 giving [A,C,B]. Moving the first row up or the last row down gives an
     * out-of-range newIdx and does nothing.
     */
    private void moveSelected(int dir) {
        int idx = fileList.getSelectedIndex();
        if (idx < 0) return;
        int newIdx = idx + dir;
        if (newIdx < 0 || newIdx >= fileListModel.size()) return;

        File f = fileListModel.getElementAt(idx);
        fileListModel.remove(idx);
        fileListModel.add(newIdx, f);
        // Removing the element disturbs the selection, so it is restored on the moved file;
        // repeated presses then keep moving the same file.
        fileList.setSelectedIndex(newIdx);
        fileList.ensureIndexIsVisible(newIdx);
        recomputeCrcPreview();
    }

    private void removeSelected() {
        int idx = fileList.getSelectedIndex();
        if (idx < 0) return;
        fileListModel.remove(idx);
        if (!fileListModel.isEmpty()) {
            // Keeps the selection at the same position, or on the new last row. Removing C at idx
            // 2 from [A,B,C] leaves size 2, and min(2, 1) selects B.
            int newIdx = Math.min(idx, fileListModel.size() - 1);
            fileList.setSelectedIndex(newIdx);
        }
        startButton.setEnabled(fileListModel.size() > 0);
        recomputeCrcPreview();
    }

    private void startJoining() {
        // The start button is already disabled for an empty list, so this is a second guard before
        // any dialog opens.
        if (fileListModel.isEmpty()) {
            JOptionPane.showMessageDialog(this, Controller.bundle.getString("JOIN_ERR_SELECT"),
                    Controller.bundle.getString("JOIN_ERR"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Choose output file
        JFileChooser saveChooser = new JFileChooser();
        saveChooser.setDialogTitle(Controller.bundle.getString("JOIN_DLG_TITLE"));
        saveChooser.setSelectedFile(new File("OUTPUT.BIN"));

        // The output dialog opens in the first part's folder when that file has a parent path.
        File firstFile = fileListModel.get(0);
        if (firstFile != null && firstFile.getParentFile() != null) {
            saveChooser.setCurrentDirectory(firstFile.getParentFile());
        }

        int saveResult = saveChooser.showSaveDialog(this);
        if (saveResult != JFileChooser.APPROVE_OPTION) return;

        File outputFile = saveChooser.getSelectedFile();

        // A part cannot be the output, since it would be emptied before it is read.
        if (fileListModel.contains(outputFile)) {
            JOptionPane.showMessageDialog(this, Controller.bundle.getString("JOIN_ERR_OUTPUT"),
                    Controller.bundle.getString("JOIN_ERR"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Check if file exists

        if (outputFile.exists()) {
            int overwrite = JOptionPane.showConfirmDialog(this,
                    Controller.bundle.getString("JOIN_FILE_EXIST"),
                    Controller.bundle.getString("JOIN_FILE_EXIST_TIT"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (overwrite != JOptionPane.YES_OPTION) return;
        }


        // Perform joining
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            // An 8192-byte buffer limits memory use to one chunk regardless of file size.
            byte[] buffer = new byte[8192];
            // The CRC is updated on exactly the bytes written, so the label afterwards describes
            // the output file and not a fresh read of the parts.
            CRC32 crc = new CRC32();
            // Parts are written whole, one after another, in the list's current order.
            for (int i = 0; i < fileListModel.size(); i++) {
                File part = fileListModel.get(i);

                // Each part is closed before the next opens. An IOException from any part ends the
                // whole join, and the outer try still closes the partially written output.
                try (FileInputStream fis = new FileInputStream(part)) {
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                        crc.update(buffer, 0, bytesRead);
                    }
                }
            }
            // %08X zero-pads to eight uppercase hex digits; a CRC value of 0x1A2B is shown as
            // 00001A2B.
            String crcHex = String.format("%08X", crc.getValue());
            crcPreviewLabel.setText(crcHex);

        } catch (IOException e) {
            // The exception message is appended directly to the localized prefix.
            JOptionPane.showMessageDialog(this, Controller.bundle.getString("JOIN_ERR_CATCH") +
                    e.getMessage(), Controller.bundle.getString("JOIN_ERR"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Recalculate and display CRC32 preview for the current file list order.
     */
    private void recomputeCrcPreview() {
        // An empty list shows a dash instead of the CRC32 of zero bytes.
        if (fileListModel.isEmpty()) {
            crcPreviewLabel.setText("—");
            return;
        }
        try {
            // Every call rereads all parts in full, so its cost grows with the total size of the
            // listed files.
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[8192];
            for (int i = 0; i < fileListModel.size(); i++) {
                File part = fileListModel.get(i);
                try (FileInputStream fis = new FileInputStream(part)) {
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        crc.update(buffer, 0, bytesRead);
                    }
                }
            }
            String crcHex = String.format("%08X", crc.getValue());
            crcPreviewLabel.setText(crcHex);
        } catch (IOException ex) {
            // A single unreadable part replaces the whole preview with the error text.
            crcPreviewLabel.setText(Controller.bundle.getString("JOIN_CRC_ERR"));
        }
    }

    /**
     * TransferHandler for reordering items inside a JList (drag & drop MOVE).
     */
    private static class ListReorderTransferHandler extends TransferHandler {
        /**
         * A JVM-local List flavor means the dragged payload is the in-memory File list, usable
         * only for drops inside this process.
         */
        private final DataFlavor localObjectFlavor;
        private final JList<File> sourceList;
        private final Runnable onReordered;
        /**
         * indices records the rows captured at drag start. addIndex and addCount record where the
         * drop inserted copies and how many, so cleanup can find the originals again; -1 and 0
         * mean no drop has happened.
         */
        private int[] indices = null;
        private int addIndex = -1;
        private int addCount = 0;

        ListReorderTransferHandler(JList<File> list, Runnable onReordered) {
            this.sourceList = list;
            this.onReordered = onReordered;
            try {
                // java.util.List is a core class, so this exception is only rethrown unchecked to
                // satisfy the constructor signature.
                this.localObjectFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport info) {
            boolean drop = info.isDrop();
            info.setShowDropLocation(true);
            if (!drop) return false;
            if (!info.isDataFlavorSupported(localObjectFlavor)) return false;
            JList.DropLocation dl = (JList.DropLocation) info.getDropLocation();
            // INSERT mode allows dropping after the last row, so index == size is accepted as a
            // valid position.
            return dl.getIndex() >= 0 && dl.getIndex() <= sourceList.getModel().getSize();
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // The list uses single selection, so this is normally one index, but the array form is
            // kept through cleanup.
            indices = sourceList.getSelectedIndices();
            List<File> transferred = new ArrayList<>();
            for (int i : indices) transferred.add(sourceList.getModel().getElementAt(i));
            return new ListItemTransferable(transferred, localObjectFlavor);
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Only MOVE is offered, so a completed drop passes MOVE to exportDone and removes the
            // originals.
            return MOVE;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean importData(TransferHandler.TransferSupport info) {
            if (!canImport(info)) return false;

            // The cast holds because the list was built on a DefaultListModel.
            DefaultListModel<File> listModel = (DefaultListModel<File>) sourceList.getModel();
            JList.DropLocation dl = (JList.DropLocation) info.getDropLocation();
            int index = dl.getIndex();

            try {
                List<File> values = (List<File>) info.getTransferable().getTransferData(localObjectFlavor);
                addIndex = index;
                addCount = values.size();
                // The copies are inserted before the originals are removed; index++ keeps several
                // dragged items in their original order.
                for (File f : values) listModel.add(index++, f);
                return true;
            } catch (UnsupportedFlavorException | IOException e) {
                return false;
            }
        }

        @Override
        protected void exportDone(JComponent c, Transferable data, int action) {
            // For a drag within this list, exportDone runs after importData, so the inserted
            // copies already exist when the originals are removed. A cancelled drag passes an
            // action other than MOVE and only resets state.
            cleanup(action == MOVE);
            // invokeLater lets the CRC preview run after the model mutation and the drag gesture
            // have fully finished.
            if (onReordered != null) SwingUtilities.invokeLater(onReordered);
        }

        private void cleanup(boolean remove) {
            if (remove && indices != null) {
                DefaultListModel<File> model = (DefaultListModel<File>) sourceList.getModel();
                // Shift original indices past the inserted block before removing them
                if (addCount > 0) {
                    // Example: with [A,B,C,D], dragging D (3) to index 0 gives [D,A,B,C,D]. Since
                    // 3 >= addIndex 0, it shifts to 4, and removing 4 gives [D,A,B,C]. Dragging A
                    // (0) to 3 gives [A,B,C,A,D]; 0 < 3 stays, giving [B,C,A,D].
                    for (int i = indices.length - 1; i >= 0; i--) {
                        if (indices[i] >= addIndex) indices[i] += addCount;
                    }
                }
                // Removing from the highest index down keeps the lower, still-pending indices
                // valid.
                for (int i = indices.length - 1; i >= 0; i--) model.remove(indices[i]);
            }
            // Resetting keeps one drag's positions from affecting the next one.
            indices = null;
            addCount = 0;
            addIndex = -1;
        }
    }

    /**
     * Transferable wrapper for a List<File>.
     */
    private static class ListItemTransferable implements Transferable {
        /**
         * The list passed in is stored and returned by getTransferData as the same reference.
         */
        private final List<File> data;
        private final DataFlavor flavor;

        ListItemTransferable(List<File> data, DataFlavor flavor) {
            this.data = data;
            this.flavor = flavor;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{flavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor f) {
            // Only the exact flavor given to the constructor is accepted; any other request fails
            // in getTransferData.
            return flavor.equals(f);
        }

        @Override
        public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(f)) throw new UnsupportedFlavorException(f);
            return data;

        }
    }
}
