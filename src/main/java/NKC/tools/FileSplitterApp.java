/*
 * Splits one chosen file into numbered part files of a fixed block size, and first shows a table
 * with each part's name and CRC32. Choosing a file or changing the block size runs previewSplit,
 * which reads the whole file block by block and fills the table. The split button runs
 * startSplitting, which repeats the same read, pad and naming steps but writes each block next to
 * the source file. Both paths share selectedFile, the selected dropdown size and the
 * getBaseName/getExtension helpers, so preview names and checksums match the written parts while
 * the file stays unchanged.
 */
package NKC.tools;

import NKC.Controller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class FileSplitterApp extends JFrame {

    // pre-defined block sizes in bytes
    private static final int[] BLOCK_SIZES = {
            1024, 2048, 4096, 8192, 16384, 32768
    };

    /**
     * Null until a file is approved in chooseFile; previewSplit and startSplitting return early
     * while it is null, and the size listener skips the preview.
     */
    private File selectedFile;
    private JTextField     filePathField;
    private JComboBox<Integer> sizeDropdown;
    private JButton        startButton;
    /**
     * Holds one row per part, with the file name and the CRC hex string, and is rebuilt from
     * scratch on every preview.
     */
    private DefaultTableModel tableModel;

    public FileSplitterApp() {
        // GUI
        setTitle(Controller.bundle.getString("SPLIT_TITLE"));
        setSize(900, 500);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);

        initUI();
    }

    private void initUI() {
        // ===== >>> LEFT SIDE=== <<< =====
        // create left side with container
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // description
        JTextArea description = new JTextArea(Controller.bundle.getString("SPLIT_DESCR"));
        description.setEditable(false);
        description.setFocusable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setBackground(leftPanel.getBackground()); // same as panel
        description.setAlignmentX(LEFT_ALIGNMENT);

        // button "select file"
        JButton chooseButton = new JButton(Controller.bundle.getString("SPLIT_BUT_SELECT"));
        chooseButton.setMargin(new Insets(5, 20, 5, 20));
        // Unbounded width with the preferred height lets BoxLayout stretch the button across the
        // panel without making it taller.
        chooseButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, chooseButton.getPreferredSize().height));
        chooseButton.setAlignmentX(LEFT_ALIGNMENT);
        chooseButton.addActionListener(e -> chooseFile());

        // file path with label
        JPanel filePathPanel = new JPanel();
        filePathPanel.setLayout(new BoxLayout(filePathPanel, BoxLayout.Y_AXIS));
        filePathPanel.setAlignmentX(LEFT_ALIGNMENT);
        JTextArea filenameLabel = new JTextArea(Controller.bundle.getString("SPLIT_LBL_SELECT"));
        filenameLabel.setBackground(leftPanel.getBackground());
        filenameLabel.setBorder(null);
        // A disabled JTextArea serves as a wrapping label; the disabled text colour is set to
        // black on the next line so it does not look greyed out.
        filenameLabel.setEnabled(false);
        filenameLabel.setDisabledTextColor(Color.black);
        filePathPanel.add(filenameLabel);

        filePathField  = new JTextField();
        filePathField.setEditable(false);
        filePathField.setMaximumSize(new Dimension(Integer.MAX_VALUE, filePathField.getPreferredSize().height));
        filePathPanel.add(filePathField);

        // dropdown + label
        JPanel sizePanel = new JPanel();
        sizePanel.setLayout(new BoxLayout(sizePanel, BoxLayout.X_AXIS));
        sizePanel.setAlignmentX(LEFT_ALIGNMENT);
        sizePanel.add(new JLabel(Controller.bundle.getString("SPLIT_LBL_BLOCKS")));
        sizePanel.add(Box.createHorizontalStrut(8));
        sizeDropdown = new JComboBox<>();
        for (int size : BLOCK_SIZES) {
            sizeDropdown.addItem(size);
        }
        // 8192 is one of BLOCK_SIZES, so it matches an existing item and becomes the default; the
        // listener is added only after this call, so this selection triggers no preview.
        sizeDropdown.setSelectedItem(8192);
        sizeDropdown.setMaximumSize(new Dimension(200, sizeDropdown.getPreferredSize().height));
        sizePanel.add(sizeDropdown);
        sizeDropdown.addActionListener(e -> {
          // Re-runs the preview so the row count and CRCs follow the new size; before any file is
          // chosen there is nothing to read.
          if (selectedFile != null) {
              previewSplit();
          }
        });

        // button "split"
        startButton = new JButton(Controller.bundle.getString("SPLIT_BUT_SPLIT"));
        // Stays disabled until chooseFile has a file, so startSplitting is normally reached only
        // with a selection.
        startButton.setEnabled(false);
        startButton.setMargin(new Insets(5, 20, 5, 20));
        // Uses the choose button's preferred height so both buttons get the same height.
        startButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, chooseButton.getPreferredSize().height));
        startButton.setAlignmentX(LEFT_ALIGNMENT);
        startButton.addActionListener(e -> startSplitting());

        // add all items to panel with small gaps
        leftPanel.add(description);
        leftPanel.add(Box.createVerticalStrut(10));
        leftPanel.add(chooseButton);
        leftPanel.add(Box.createVerticalStrut(40));
        leftPanel.add(filePathPanel);
        leftPanel.add(Box.createVerticalStrut(10));
        leftPanel.add(sizePanel);
        leftPanel.add(Box.createVerticalStrut(40));
        leftPanel.add(startButton);
        leftPanel.add(Box.createVerticalStrut(5));

        // ===== >>> RIGHT SIDE === <<< =====
        // create right side with scrollbar table
        tableModel = new DefaultTableModel(
                new Object[]{Controller.bundle.getString("SPLIT_TBL_FILE"), Controller.bundle.getString("SPLIT_TBL_CRC")},
                0
        ) {
            @Override public boolean isCellEditable(int row, int col) {
                return false; // table is only for preview
            }
        };
        JTable table = new JTable(tableModel);
        table.setFillsViewportHeight(true);
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setBorder(BorderFactory.createTitledBorder(Controller.bundle.getString("SPLIT_TBL_TITLE")));

        // ===== >>> BOTH SIDES === <<< =====
        // combine both sides in a split pane
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, tableScroll);
        // The divider starts at 350 pixels; when the frame is resized, 35% of the extra width goes
        // to the left panel.
        splitPane.setResizeWeight(0.35);    // left side gets 35% of extra space
        splitPane.setDividerLocation(350);

        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);   // add to frame
    }

    ////////////////////////////////////////////////////////////////////
    // user selects file
    ////////////////////////////////////////////////////////////////////
    private void chooseFile() {
        JFileChooser fileChooser = new JFileChooser();

        // The folder of the last approved choice is kept under this key; a missing entry or a path
        // that is no longer a directory leaves the chooser at its default folder.
        String lastFolder = Controller.preferences.get("LastPath-FileSplitter", null);
        if(lastFolder != null) {
            File dir = new File(lastFolder);
            if(dir.isDirectory()) {
                fileChooser.setCurrentDirectory(dir);
            }
        }
        fileChooser.setDialogTitle(Controller.bundle.getString("SPLIT_DLG_TITLE"));

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            selectedFile = fileChooser.getSelectedFile();
            filePathField.setText(selectedFile.getAbsolutePath());
            startButton.setEnabled(true);
            // The split button is already enabled at this point, so it stays enabled even if the
            // preview then reports a read error.
            previewSplit();
            // Saves the folder the chooser was showing, so the next dialog opens there.
            Controller.preferences.put("LastPath-FileSplitter",
                    fileChooser.getCurrentDirectory().getAbsolutePath());
        }
    }

    ////////////////////////////////////////////////////////////////////
    // fill table on the right side
    ////////////////////////////////////////////////////////////////////
    private void previewSplit() {
        if (selectedFile == null) {
            tableModel.setRowCount(0);
            return;
        }

        // compute parameters
        final int chunkSize = (Integer) sizeDropdown.getSelectedItem();
        final String baseName  = getBaseName(selectedFile.getName());   // w/o extension
        final String extension = getExtension(selectedFile.getName());  // may be ""

        // clear table
        tableModel.setRowCount(0);

        // Part numbers start at 1 and rise by one per block. A 20000-byte file with 8192-byte
        // blocks gives three rows, #1 to #3. An empty file gives no rows, because the first read
        // returns -1.
        int partNumber = 1;
        try (FileInputStream fis = new FileInputStream(selectedFile)) {
            byte[] buffer = new byte[chunkSize];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {

                // pad the rest of the block if EOF reached
                if (bytesRead < chunkSize) {
                    for (int i = bytesRead; i < chunkSize; i++) {
                        buffer[i] = (byte) 0xFF;
                    }
                }

                // output file name
                String outputFileName = extension.isEmpty()
                        ? baseName + "#" + partNumber
                        : baseName + "#" + partNumber + "." + extension;

                // calculate CRC32 value over (chunk size)
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                // Always hashes the full chunkSize bytes, padding included, so the value matches
                // the CRC32 of the part file that startSplitting writes; %08X zero-pads it to
                // eight upper-case digits, e.g. 00001A2B.
                crc.update(buffer, 0, chunkSize);
                String crcHex = String.format("%08X", crc.getValue());

                // add row to table
                tableModel.addRow(new Object[]{outputFileName, crcHex});
                partNumber++;
            }

        } catch (IOException e) {
            // Rows added before the failure stay in the table; the message is the prefix text
            // followed by the exception message.
            JOptionPane.showMessageDialog(
                    this,
                    Controller.bundle.getString("SPLIT_ERR_CATCH") + e.getMessage(),
                    Controller.bundle.getString("SPLIT_ERR"),
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    ////////////////////////////////////////////////////////////////////
    // button "split" listener to save the files on disk
    ////////////////////////////////////////////////////////////////////
    private void startSplitting() {
        if (selectedFile == null) {
            return;
        }

        // compute parameters
        final int chunkSize = (Integer) sizeDropdown.getSelectedItem();
        final String baseName  = getBaseName(selectedFile.getName());   // w/o extension
        final String extension = getExtension(selectedFile.getName());  // may be ""
        // Parts go beside the source file under the same names previewSplit lists;
        // FileOutputStream truncates any existing file of that name.
        final String parentDir = selectedFile.getParent();

        int partNumber = 1;
        try (FileInputStream fis = new FileInputStream(selectedFile)) {
            byte[] buffer = new byte[chunkSize];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {

                // pad the rest of the block if EOF reached
                if (bytesRead < chunkSize) {
                    for (int i = bytesRead; i < chunkSize; i++) {
                        buffer[i] = (byte) 0xFF;
                    }
                }

                // output file name
                String outputFileName = extension.isEmpty()
                        ? baseName + "#" + partNumber
                        : baseName + "#" + partNumber + "." + extension;

                // write whole block (chunkSize bytes) to the file, incl. padding
                File outputFile = new File(parentDir, outputFileName);
                // Each part gets its own stream, which is closed before the next read. An I/O
                // error on any part ends the loop and goes to the dialog below, and parts already
                // written remain on disk.
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    // Every part is exactly chunkSize bytes, so the last one is filled with 0xFF
                    // up to a full block.
                    fos.write(buffer, 0, chunkSize);
                }

                partNumber++;
            }

        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                    this,
                    Controller.bundle.getString("SPLIT_ERR_CATCH") + e.getMessage(),
                    Controller.bundle.getString("SPLIT_ERR"),
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    ////////////////////////////////////////////////////////////////////
    // helper
    ////////////////////////////////////////////////////////////////////
    private static String getBaseName(String filename) {
        // Only the last dot counts: "fw.v2.hex" gives "fw.v2", and ".cfg" gives an empty base
        // name.
        int dotIndex = filename.lastIndexOf('.');
        return (dotIndex == -1) ? filename : filename.substring(0, dotIndex);
    }

    private static String getExtension(String filename) {
        // Returns the text after the last dot, or empty when there is no dot; the callers then
        // leave the trailing dot off part names. "fw.v2.hex" gives "hex".
        int dotIndex = filename.lastIndexOf('.');
        return (dotIndex == -1) ? "" : filename.substring(dotIndex + 1);
    }
}
