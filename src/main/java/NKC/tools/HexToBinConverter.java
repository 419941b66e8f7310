/*
 * Reads an Intel HEX text file, turns its data records into a flat byte array, shows that array as
 * a hexdump and can write it to a binary file. The toolbar buttons work in order: chooseInputFile
 * sets inputFile and enables convert, doConvert parses the lines into lastOutput and enables save,
 * and doSave writes lastOutput where the user picks. Depending on the checkbox, parseIntelHex
 * either packs data bytes in file order or places them at their absolute addresses, with finishOut
 * building the address-mode array. Every step reports to the log area through log.
 */
package NKC.tools;

import NKC.Controller;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

public class HexToBinConverter extends JFrame {

    private final JTextArea log;
    private final JButton openButton;
    private final JButton convertButton;
    private final JButton saveButton;
    /**
     * When ticked, record addresses and extended address records are skipped and data bytes are
     * appended one after another.
     */
    private final JCheckBox ignoreAddrBox;
    private final JFileChooser chooser;
    /**
     * Set by chooseInputFile; doConvert does nothing while it is null.
     */
    private File inputFile;

    // right side
    private final JList<String> hexList;
    /**
     * One string per 16-byte hexdump line, filled by showHexdump.
     */
    private final DefaultListModel<String> hexModel;

    // Hält das Ergebnis der Konversion, damit wir es speichern können
    private byte[] lastOutput = null;

    public HexToBinConverter() {
        super(Controller.bundle.getString("HB_TITLE"));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(800, 600);
        setMinimumSize(new Dimension(640, 400));
        setLocationRelativeTo(null);

        // UI
        log = new JTextArea();
        log.setEditable(false);
        JScrollPane scrollLog = new JScrollPane(log);

        openButton = new JButton(Controller.bundle.getString("HB_BUT_OPEN"));
        convertButton = new JButton(Controller.bundle.getString("HB_BUT_CONVERT"));
        convertButton.setEnabled(false);
        saveButton = new JButton(Controller.bundle.getString("HB_BUT_SAVE"));
        saveButton.setEnabled(false);
        ignoreAddrBox = new JCheckBox(Controller.bundle.getString("HB_CHK_IGNORE"));

        JPanel top = new JPanel();
        top.add(openButton);
        top.add(new JToolBar.Separator());
        top.add(ignoreAddrBox);
        top.add(convertButton);
        top.add(new JToolBar.Separator());
        top.add(saveButton);

        hexModel = new DefaultListModel<>();
        hexList = new JList<>(hexModel);
        hexList.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane scrollHex = new JScrollPane(hexList);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollLog, scrollHex);
        split.setResizeWeight(0.5);

        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);

        // JFileChooser
        chooser = new JFileChooser();
        // Uses the same last-folder scheme as the splitter but under its own key, read once when
        // the window is built.
        String lastFolder = Controller.preferences.get("LastPath-HexToBin", null);
        if(lastFolder != null) {
            File dir = new File(lastFolder);
            if(dir.isDirectory()) {
                chooser.setCurrentDirectory(dir);
            }
        }
        // Eventhandling
        openButton.addActionListener(e -> chooseInputFile());
        convertButton.addActionListener(e -> doConvert());
        saveButton.addActionListener(e -> doSave());
    }

    private void chooseInputFile() {
        int ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            inputFile = chooser.getSelectedFile();
            log(Controller.bundle.getString("HB_LOG_SELECTED") + inputFile.getAbsolutePath());
            convertButton.setEnabled(true);
            // A new input makes any earlier result stale, so save is disabled and the old output
            // and dump are dropped until convert runs again.
            saveButton.setEnabled(false);
            lastOutput = null;
            hexModel.clear();
            Controller.preferences.put("LastPath-HexToBin",
                    chooser.getCurrentDirectory().getAbsolutePath());
        }
    }

    // ---------------------------------------------------------------
    // Konvertieren (nur intern), noch keine Dateischreibung
    // ---------------------------------------------------------------
    private void doConvert() {
        if (inputFile == null) {
            return;
        }
        try {
            Path inPath = inputFile.toPath();
            // Reads the whole file into memory as UTF-8 lines; a read or decoding failure lands in
            // the catch below.
            List<String> lines = Files.readAllLines(inPath);
            log(Controller.bundle.getString("HB_LOG_READ") + inPath + " (" + lines.size() + Controller.bundle.getString("HB_LOG_LINES"));

            boolean ignoreAddr = ignoreAddrBox.isSelected();
            // The checkbox is read at convert time, so toggling it takes effect only on the next
            // convert.
            byte[] out = parseIntelHex(lines, ignoreAddr);
            // Null means parseIntelHex met a line that does not start with ':' and has already
            // logged it.
            if (out == null) {
                hexModel.clear();
                lastOutput = null;
                saveButton.setEnabled(false);
                log(Controller.bundle.getString("HB_LOG_ERR") + Controller.bundle.getString("HB_CONV_FAIL"));
            } else {
                lastOutput = out;
                saveButton.setEnabled(true);
                log(Controller.bundle.getString("HB_CONV_DONE") + " (" + out.length + " Bytes)");
                showHexdump(out);
            }
        } catch (IOException | NumberFormatException | IndexOutOfBoundsException ex) {
            // A record that is too short or holds no hex digits ends the conversion as a read
            // error does.
            log(Controller.bundle.getString("HB_LOG_ERR") + ex.getMessage());
            hexModel.clear();
            lastOutput = null;
            saveButton.setEnabled(false);
        }
    }

    // ---------------------------------------------------------------
    // save file on "save" button
    // ---------------------------------------------------------------
    private void doSave() {
        if (lastOutput == null) {
            log(Controller.bundle.getString("HB_LOG_ERR") + Controller.bundle.getString("HB_CONV_NULL"));
            return;
        }
        try {
            String suggestedName = inputFile != null
                    ? inputFile.getName().replaceFirst("(?i)\\.hex$", "") + ".BIN"
                    : "output.BIN";
            JFileChooser saveChooser = new JFileChooser(inputFile != null ? inputFile.getParentFile() : null);
            saveChooser.setSelectedFile(new File(suggestedName));
            int res = saveChooser.showSaveDialog(this);
            if (res != JFileChooser.APPROVE_OPTION) {
                log(Controller.bundle.getString("HB_SAVE_CANCEL"));
                return;
            }
            File outFile = saveChooser.getSelectedFile();
            // Files.write creates or truncates the target, so an existing file is replaced without
            // asking.
            Files.write(outFile.toPath(), lastOutput);
            log(Controller.bundle.getString("HB_LOG_SAVED") + outFile.getAbsolutePath() + " (" + lastOutput.length + " Bytes)");
        } catch (IOException ex) {
            log(Controller.bundle.getString("HB_LOG_ERR") + ex.getMessage());
        }
    }

    // ---------------------------------------------------------------
    // show data as hexdump
    // ---------------------------------------------------------------
    private void showHexdump(byte[] data) {
        hexModel.clear();
        int bytesPerLine = 16;
        for (int i = 0; i < data.length; i += bytesPerLine) {
            StringBuilder sb = new StringBuilder();
            // The offset column is the index of the line's first byte in eight hex digits, e.g.
            // 00000010 on the second line.
            sb.append(String.format("%08X: ", i));
            for (int j = 0; j < bytesPerLine; j++) {
                if (i + j < data.length) {
                    // A byte argument to %02X prints as two unsigned digits, so -1 shows as FF.
                    sb.append(String.format("%02X ", data[i + j]));
                } else {
                    // Three spaces per missing byte keep the " | " separator of a short last line
                    // aligned with the lines above.
                    sb.append("   ");
                }
            }
            sb.append(" | ");
            for (int j = 0; j < bytesPerLine; j++) {
                if (i + j < data.length) {
                    int c = data[i + j] & 0xFF;
                    // Only printable ASCII from 32 to 126 is shown as a character and everything
                    // else becomes '.'; this column is not padded.
                    sb.append(c >= 32 && c < 127 ? (char)c : '.');
                }
            }
            hexModel.addElement(sb.toString());
        }
        log(Controller.bundle.getString("HB_LOG_DUMP"));
    }

    // ---------------------------------------------------------------
    // helper: logger
    // ---------------------------------------------------------------
    private void log(String msg) {
        log.append(msg + "\n");
        // Moving the caret to the end keeps the newest message in view.
        log.setCaretPosition(log.getDocument().getLength());
    }

    // Parst Intel HEX und respektiert 0x04-Records (Extended Linear Address).
    // Offene Lücken werden mit 0x00 gefüllt.
    private byte[] parseIntelHex(List<String> lines, boolean ignoreAddress) {
        if (ignoreAddress) {
            // ignore address: simple variant just data records in order
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // In this mode the address field and every record type other than 00 and 01 are
            // skipped, so gaps between records vanish; type 01 ends the loop and any later lines
            // are ignored.
            for (String line: lines) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (!line.startsWith(":")) {
                    log(Controller.bundle.getString("HB_ERR_LINE") + line);
                    log(Controller.bundle.getString("HB_ERR_NOOUT"));
                    return null;
                }
                // Fields sit at fixed positions after the colon: characters 1-2 hold the byte
                // count, 3-6 the address, 7-8 the record type, and data starts at 9.
                int len  = Integer.parseInt(line.substring(1,3), 16);
                int type = Integer.parseInt(line.substring(7,9), 16);
                if (type == 0x01) { // EOF
                    break;
                }
                if (type == 0x00) {
                    for (int i = 0; i < len; i++) {
                        // Data byte i occupies characters 9+2i and 10+2i, two hex digits per byte.
                        int val = Integer.parseInt(line.substring(9 + i*2, 11 + i*2), 16);
                        baos.write(val);
                    }
                }
            }
            return baos.toByteArray();
        }

        // normal version: prepare gaps
        Map<Integer, Byte> memory = new HashMap<>();
        int baseAddress = 0;
        // -1 marks that no data byte was seen, and finishOut then returns an empty array.
        int maxAddress = -1;
        for (String line: lines) {
            line = line.trim();
            if (line.isEmpty()) continue;

            if (!line.startsWith(":")) {
                log(Controller.bundle.getString("HB_ERR_LINE") + line);
                log(Controller.bundle.getString("HB_ERR_NOOUT"));
                return null;
            }
            int byteCount = Integer.parseInt(line.substring(1, 3), 16);
            int address   = Integer.parseInt(line.substring(3, 7), 16);
            int recordType = Integer.parseInt(line.substring(7, 9), 16);

            switch (recordType) {
                case 0x00 -> {
                    for (int i = 0; i < byteCount; i++) {
                        int val = Integer.parseInt(line.substring(9 + i * 2, 11 + i * 2), 16);
                        // Example: after a 04 record holding 0x0001, baseAddress is 0x10000, so
                        // byte 2 of a record at 0x0010 lands at 0x10012.
                        int absoluteAddr = baseAddress + address + i;
                        memory.put(absoluteAddr, (byte) val);
                        if (absoluteAddr > maxAddress) {
                            maxAddress = absoluteAddr;
                        }
                    }
                }
                case 0x01 -> {
                    // EOF
                    return finishOut(memory, maxAddress);
                }
                case 0x04 -> {
                    // high-16 bits of address
                    int high16 = Integer.parseInt(line.substring(9, 13), 16);
                    // The upper 16 bits apply to every following data record until the next 04
                    // record.
                    baseAddress = (high16 << 16);
                    log(Controller.bundle.getString("HB_LOG_ADDR") + Integer.toHexString(baseAddress));
                }
                // Other record types, such as segment or start address records, are accepted but
                // have no effect.
                default -> {}
            }
        }

        // A file without an EOF record still yields the bytes collected so far.
        return finishOut(memory, maxAddress);
    }

    private byte[] finishOut(Map<Integer, Byte> memory, int maxAddress) {
        if (maxAddress < 0) {
            return new byte[0];
        }
        // Output starts at address 0 and ends at the highest written address: bytes at 0x00 and
        // 0x03 give a 4-byte array with zeros at indices 1 and 2, and a nonzero 04 base also
        // zero-fills everything below it.
        byte[] out = new byte[maxAddress + 1];
        Arrays.fill(out, (byte) 0x00);
        for (Map.Entry<Integer,Byte> e : memory.entrySet()) {
            out[e.getKey()] = e.getValue();
        }
        return out;
    }

}
