/*
 * Turns any chosen file into Intel HEX text and shows it in a Swing window. Opening a file resets
 * the old result and converts at once, and picking another record length converts the same file
 * again. buildIntelHex splits the bytes into type 04 and type 00 records and ends with a type 01
 * record; makeRecord, hex2 and hex4 format each line. The lines are kept in lastLines for doSave,
 * and the save button is enabled only while that list holds a result. Each step writes a localized
 * message to the log area.
 */
package NKC.tools;

import NKC.Controller;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

public class BinToHexConverter extends JFrame {

	private final JTextArea log;
	private final JButton openButton;
	private final JButton saveButton;
	private final JLabel recSizeLabel;
	private final JComboBox<Integer> recSizeBox;
	private final JFileChooser chooser;
	/**
	 * Stays null until the first approved open dialog; doConvert, doSave and the record-length
	 * listener do nothing useful while it is null.
	 */
	private File inputFile;

	// Untere Seite: HEX-Anzeige
	private final JList<String> hexList;
	private final DefaultListModel<String> hexModel;

	// Zeilen der letzten Konvertierung (für "Save")
	private List<String> lastLines = Collections.emptyList();

	// Start fixiert auf 0x0000
	private static final int START_ADDRESS = 0;

	public BinToHexConverter() {
		super(Controller.bundle.getString("BH_TITLE"));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(800, 600);
		setMinimumSize(new Dimension(640, 400));
		setLocationRelativeTo(null);

		// --- Log oben
		log = new JTextArea();
		log.setEditable(false);
		JScrollPane scrollLog = new JScrollPane(log);

		// --- Buttons / Controls oben
		openButton = new JButton(Controller.bundle.getString("BH_BUT_OPEN"));
		saveButton = new JButton(Controller.bundle.getString("BH_BUT_SAVE"));
		saveButton.setEnabled(false);

		recSizeLabel = new JLabel(Controller.bundle.getString("BH_LBL_RECLEN"));
		// All three choices pass the 1..255 check in buildIntelHex, so the error branch there is
		// not reached through this box.
		recSizeBox = new JComboBox<>(new Integer[]{16, 32, 64});
		recSizeBox.setSelectedItem(32);
		recSizeBox.setToolTipText(Controller.bundle.getString("BH_SEL_RECLEN_TT"));

		JPanel top = new JPanel();
		top.add(openButton);
		top.add(new JToolBar.Separator());
		top.add(recSizeLabel);
		top.add(recSizeBox);
		top.add(new JToolBar.Separator());
		top.add(saveButton);

		// --- HEX-Anzeige unten
		hexModel = new DefaultListModel<>();
		hexList = new JList<>(hexModel);
		hexList.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
		JScrollPane scrollHex = new JScrollPane(hexList);

		// --- Split-Pane: Log oben, Hex unten
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollLog, scrollHex);
		split.setResizeWeight(0.5); // Zusatzplatz gleichmäßig verteilen

		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);

		chooser = new JFileChooser();
		// The same preferences key is written by chooseInputFile; a stored folder that no longer
		// exists is ignored, and the chooser keeps its default folder.
		String lastFolder = Controller.preferences.get("LastPath-BinToHex", null);
		if (lastFolder != null) {
			File dir = new File(lastFolder);
			if (dir.isDirectory()) {
				chooser.setCurrentDirectory(dir);
			}
		}

		// --- Actions
		openButton.addActionListener(e -> chooseInputFile());
		saveButton.addActionListener(e -> doSave());
		// A combo change fires a DESELECTED and a SELECTED event, so filtering on SELECTED
		// converts only once per change.
		recSizeBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED && inputFile != null) {
				doConvert();
			}
		});
	}

	private void chooseInputFile() {
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			inputFile = chooser.getSelectedFile();
			log(Controller.bundle.getString("BH_LOG_SELECTED") + inputFile.getAbsolutePath());
			// alte Ergebnisse zurücksetzen
			lastLines = Collections.emptyList();
			hexModel.clear();
			saveButton.setEnabled(false);
			// Pfad merken
			Controller.preferences.put("LastPath-BinToHex",
					chooser.getCurrentDirectory().getAbsolutePath());
			// direkt konvertieren
			doConvert();
		}
	}

	private void doConvert() {
		if (inputFile == null) return;

		try {
			int recordSize = (Integer) recSizeBox.getSelectedItem();
			Path inPath = inputFile.toPath();
			// The file is read again on every conversion, so a record-length change also picks up
			// changes made to the file on disk.
			byte[] data = Files.readAllBytes(inPath);

			log(Controller.bundle.getString("BH_LOG_READ") + inPath + " (" + data.length + " Bytes), "
					+ Controller.bundle.getString("BH_LOG_RECSIZE") + recordSize);

			// intern erzeugen
			List<String> lines = buildIntelHex(data, START_ADDRESS, recordSize);

			if (lines == null || lines.isEmpty()) {
				log(Controller.bundle.getString("BH_LOG_NOOUT"));
				hexModel.clear();
				lastLines = Collections.emptyList();
				saveButton.setEnabled(false);
				return;
			}

			// anzeigen + merken
			showHexLines(lines);
			lastLines = lines;
			saveButton.setEnabled(true);

		} catch (IOException ex) {
			log(Controller.bundle.getString("BH_ERR_IO") + ex.getMessage());
			lastLines = Collections.emptyList();
			saveButton.setEnabled(false);
		} catch (RuntimeException ex) {
			log(Controller.bundle.getString("BH_ERR_RUN") + ex.getMessage());
			lastLines = Collections.emptyList();
			saveButton.setEnabled(false);
		}
	}

	private void doSave() {
		if (inputFile == null || lastLines == null || lastLines.isEmpty()) {
			log(Controller.bundle.getString("BH_ERR_RUN") + Controller.bundle.getString("BH_CONV_NULL"));
			return;
		}
		try {
			// Vorschlag für Dateinamen
			String suggestedName = inputFile.getName().replaceFirst("(?i)\\.bin$", "") + ".HEX";
			if (!suggestedName.toLowerCase().endsWith(".hex")) {
				suggestedName = inputFile.getName() + ".HEX";
			}
			JFileChooser saveChooser = new JFileChooser(inputFile.getParentFile());
			saveChooser.setSelectedFile(new File(suggestedName));
			int res = saveChooser.showSaveDialog(this);
			if (res != JFileChooser.APPROVE_OPTION) {
				log(Controller.bundle.getString("BH_SAVE_CANCEL"));
				return;
			}
			File outFile = saveChooser.getSelectedFile();

			// schreiben (ASCII, ein Record pro Zeile)
			try (BufferedWriter w = Files.newBufferedWriter(outFile.toPath(), StandardCharsets.US_ASCII)) {
				for (String ln : lastLines) {
					w.write(ln);
					w.newLine();
				}
			}
			log(Controller.bundle.getString("BH_LOG_SAVED")
					+ outFile.getAbsolutePath() + " (" + lastLines.size() + " " + Controller.bundle.getString("BH_LOG_LINES") + ")");
		} catch (IOException ex) {
			log(Controller.bundle.getString("BH_ERR_IO") + ex.getMessage());
		}
	}

	private void showHexLines(List<String> lines) {
		hexModel.clear();
		for (String s : lines) hexModel.addElement(s);
		log(Controller.bundle.getString("BH_LOG_SHOWN"));
	}

	private void log(String msg) {
		log.append(msg + "\n");
		// Moving the caret to the end scrolls the log so the newest message stays visible.
		log.setCaretPosition(log.getDocument().getLength());
	}

	// =========================
	//  Intel HEX Erzeugung
	// =========================

	private List<String> buildIntelHex(byte[] data, int startAddress, int recordSize) {
		if (recordSize <= 0 || recordSize > 255)
			throw new IllegalArgumentException("recordSize muss 1..255 sein");

		List<String> out = new ArrayList<>();
		// -1 never equals a computed upper value, so the first pass always emits a type 04 record,
		// even for address 0.
		int currentUpper = -1; // nicht gesetzt

		int offset = 0; // Offset in data[]
		// Empty data skips the loop, and the result is just the EOF line ":00000001FF".
		while (offset < data.length) {
			int absolute = startAddress + offset;

			// Upper-Address-Wechsel (alle 64 KiB)
			int upper = (absolute >>> 16) & 0xFFFF;
			int addr16 = absolute & 0xFFFF;
			if (upper != currentUpper) {
				byte[] payload04 = new byte[] { (byte) ((upper >>> 8) & 0xFF), (byte) (upper & 0xFF) };
				out.add(makeRecord(2, 0x0000, 0x04, payload04)); // Type 04: extended linear address
				currentUpper = upper;
			}

			int remaining = data.length - offset;
			// Only the last record can be shorter: 70 bytes at length 32 give records at 0000 (32
			// bytes), 0020 (32) and 0040 (6), so with the 04 and EOF lines there are 5 lines.
			int len = Math.min(recordSize, remaining);
			byte[] payload = Arrays.copyOfRange(data, offset, offset + len);

			// Datensatz
			out.add(makeRecord(len, addr16, 0x00, payload));
			offset += len;
		}

		// EOF
		out.add(makeRecord(0, 0x0000, 0x01, new byte[0]));
		return out;
	}

	private static String makeRecord(int len, int addr16, int type, byte[] payload) {
		int sum = 0;
		sum += (len & 0xFF);
		sum += (addr16 >>> 8) & 0xFF;
		sum += (addr16 & 0xFF);
		sum += (type & 0xFF);
		for (int i = 0; i < len; i++) sum += (payload[i] & 0xFF);
		// This is the two's complement of the byte sum, so all record bytes plus the checksum add
		// up to 0 modulo 256; for EOF the sum is 1 and the checksum is 0xFF.
		int checksum = (~sum + 1) & 0xFF;

		StringBuilder sb = new StringBuilder(1 + 8 + len * 2 + 2);
		sb.append(':');
		sb.append(hex2(len));
		sb.append(hex4(addr16));
		sb.append(hex2(type));
		// Only the first len payload bytes are written and summed, so the caller must pass len no
		// greater than payload.length.
		for (int i = 0; i < len; i++) sb.append(hex2(payload[i] & 0xFF));
		sb.append(hex2(checksum));
		return sb.toString();
	}

	private static String hex2(int v) {
		// Masks to one byte and pads to two digits, so 10 becomes "0A".
		String s = Integer.toHexString(v & 0xFF).toUpperCase(java.util.Locale.ROOT);
		return (s.length() == 1) ? ("0" + s) : s;
	}
	private static String hex4(int v) {
		// Masks to 16 bits and pads to four uppercase digits, so 0x20 becomes "0020".
		String s = Integer.toHexString(v & 0xFFFF).toUpperCase(java.util.Locale.ROOT);
		if (s.length() == 1) return "000" + s;
		if (s.length() == 2) return "00" + s;
		if (s.length() == 3) return "0" + s;
		return s;
	}
}
