/*
 * Loads a whole disk image into memory, identifies its layout from its byte length, reads the
 * 32-byte directory entries and shows one table row per user and file name, with size, record and
 * extent counts. Delete, import and export all work on the in-memory byte array, and each change
 * is followed by a fresh parse of the directory and a rebuild of the table. analyzeImage must set
 * the geometry fields before any other operation uses them. Import passes its progress through
 * shared fields used by putFile, createDirEntry and copyBlockData. Save writes the whole array
 * back to a file.
 */
package NKC.tools;

import NKC.Controller;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

public class CPM68KImgExplorer extends JFrame {

    private JTextArea log;
    /**
     * Only the open button starts enabled; the others are turned on once an image is recognized or
     * a row is selected.
     */
    private JButton openButton, deleteButton, importButton, exportButton,saveButton, saveAsButton;
    private JTable table;

    /**
     * Rows stay in the order the groups were built; sorting happens only in the view through the
     * sorter, so every lookup from a selected row goes through convertRowIndexToModel.
     */
    private final DefaultTableModel model;


    private final JFileChooser imgChooser; // nur zum laden und speichern der .IMG-datei
    private final JFileChooser fileChooser; // nur zum laden und speichern von Files
    /**
     * Plain Save writes here; it is set when an image is chosen and replaced after a successful
     * Save As.
     */
    private File inputFile;

    /**
     * Keyed by user, a colon and the displayed file name, as in "0:README.TXT"; the LinkedHashMap
     * keeps first-seen directory order, which is the order the hidden ORIG numbers follow.
     */
    private Map<String, Group> currentGroups = new LinkedHashMap<>();

    // Spaltenreihenfolge (Model):
// 0 USER, 1 FILENAME, 2 SIZE (Bytes), 3 RECS (#Records), 4 EXT (#Extents), 5 ORIG (ursprüngliche Reihenfolge)
    private static final int COL_USER = 0;
    private static final int COL_NAME = 1;
    private static final int COL_SIZE = 2;
    private static final int COL_RECS = 3;
    private static final int COL_EXT  = 4;
    private static final int COL_ORIG = 5; // unsichtbar, Position im Directory

    // Zyklus pro Spalte: 0=UNSORT, 1=ASC, 2=DESC
    private final int[] sortMode = new int[]{0,0,0,0,0};

    /**
     * Shared by the header click handler, populateTable and deleteSelectedFile, each of which
     * replaces the whole list of sort keys.
     */
    private TableRowSorter<DefaultTableModel> sorter;

    /**
     * Holds the whole image; delete and import change these bytes in place, and nothing reaches
     * the disk until saveDiskImageFile writes the array.
     */
    private byte[] img;
    private int tracks;
    private int sides;
    private int sectorsPerTrack;
    private int sectorSize;
    private int recordSize;
    private int reservedTracks;
    private int dirOffset;
    /**
     * Directory size in bytes at 32 per entry: 256 entries give 8192.
     */
    private int dirBytes;
    /**
     * Blocks taken by the directory, counted from block 0 because block addresses start at
     * dirOffset: 8192 / 2048 gives 4 on the 800 kByte layout.
     */
    private int dirBlocks;
    private int dirEntries;
    private int blockSize;
    private String formatName;

    /**
     * Import state shared by importFile, putFile, createDirEntry and copyBlockData; newFile and
     * newData must be set before putFile runs, and putFile resets the counters.
     */
    File newFile;
    byte[] newData;
    byte[] dirEntry;
    /**
     * filePointer is the next byte of newData to copy, entryBlockIndex the block slot 0 to 7 in
     * the current entry, and extentNo the value written to EX of each new entry.
     */
    int filePointer, entryBlockIndex, extentNo;


    /**
     * Set by copyBlockData once filePointer reaches the end of newData; it ends the loop in
     * putFile.
     */
    boolean fileDone;

    /**
     * Absolute byte offsets into img: the directory slot being filled and the start of the block
     * being written.
     */
    int dirAddress, blockOffset;

    /**
     * Builds the toolbar, the log and the table in a split pane, and the two choosers, then wires
     * the buttons; nothing is loaded until the open button is used.
     */
    public CPM68KImgExplorer() {

        super(Controller.bundle.getString("DE_TITLE"));

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(900, 600);
        setMinimumSize(new Dimension(640, 400));
        setLocationRelativeTo(null);

        // ---------------- ToolBar oben ----------------
        openButton = new JButton(Controller.bundle.getString("DE_BUT_OPEN"));

        deleteButton = new JButton(Controller.bundle.getString("DE_BUT_DELETE"));

        importButton = new JButton(Controller.bundle.getString("DE_BUT_ADD"));

        exportButton = new JButton(Controller.bundle.getString("DE_BUT_EXP"));
        saveButton = new JButton(Controller.bundle.getString("DE_BUT_SAVE"));
        saveAsButton = new JButton(Controller.bundle.getString("DE_BUT_SAVEAS"));

        deleteButton.setEnabled(false);
        importButton.setEnabled(false);
        exportButton.setEnabled(false);
        saveButton.setEnabled(false);
        saveAsButton.setEnabled(false);

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(openButton);
        top.add(new JToolBar.Separator());
        top.add(deleteButton);
        top.add(importButton);
        top.add(exportButton);
        top.add(new JToolBar.Separator());
        top.add(saveButton);
        top.add(saveAsButton);

        // ---------------- Log unten ----------------
        log = new JTextArea();

        log.setEditable(false);
        JScrollPane scrollLog = new JScrollPane(log);

        // ---------------- Tabelle ----------------
        model = new DefaultTableModel(new Object[]{
                Controller.bundle.getString("DE_TT_USER"),
                Controller.bundle.getString("DE_TT_NAME"),
                Controller.bundle.getString("DE_TT_SIZE"),
                Controller.bundle.getString("DE_TT_RECS"),
                Controller.bundle.getString("DE_TT_EXT"),
                "__ORIG__" // unsichtbare Spalte mit der ursprünglichen Reihenfolge
        }, 0) {
            // Cells are read-only; changes go only through the buttons and a rebuild of the table.
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };

        table = new JTable(model);
        table.setFillsViewportHeight(true);
        sorter = new TableRowSorter<>(model);

// Standard-Comparators setzen
        sorter.setComparator(COL_NAME, String.CASE_INSENSITIVE_ORDER);

// Für numerische Spalten *sicher* Comparable nutzen (Integer ist überall vorhanden):
        final Comparator<Integer> intCmp = Comparator.naturalOrder();
        // The sorter compares model values, so the numeric columns compare as Integer rather than
        // as text: 9 sorts before 10.
        sorter.setComparator(COL_USER, intCmp);
        sorter.setComparator(COL_SIZE, intCmp);
        sorter.setComparator(COL_RECS, intCmp);
        sorter.setComparator(COL_EXT,  intCmp);

// Initial: Keine sichtbare Sortierung, aber stabil auf ORIG setzen
        sorter.setSortKeys(java.util.List.of(new RowSorter.SortKey(COL_ORIG, SortOrder.ASCENDING)));

        table.setRowSorter(sorter);

// ORIG-Spalte aus der View entfernen (bleibt im Model erhalten)
        TableColumnModel tcm = table.getColumnModel();
        // Removing the last view column works because, right after creation, the view columns
        // match the model order, so that column is ORIG; its values stay in the model for sorting.
        tcm.removeColumn(tcm.getColumn(tcm.getColumnCount() - 1));

// --- 3er-Zyklus pro Spalte auf Mausklick ---
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            // Each click on a header steps that column through unsorted, ascending, descending and
            // back to unsorted. Clicking SIZE after NAME resets NAME to 0, so the next click on
            // NAME sorts ascending again.
            @Override public void mouseClicked(MouseEvent e) {
                int viewCol = table.columnAtPoint(e.getPoint());
                if (viewCol < 0) return;
                int modelCol = table.convertColumnIndexToModel(viewCol);
                // This check must come before sortMode is indexed: the array has five slots for
                // columns 0 to 4, and index 5 would throw.
                if (modelCol == COL_ORIG) return; // ORIG-Spalte ignorieren

                sortMode[modelCol] = (sortMode[modelCol] + 1) % 3;

                switch (sortMode[modelCol]) {
                    case 0 -> {
                        // Plattenreihenfolge: nur nach ORIG
                        sorter.setSortKeys(java.util.List.of(
                                new RowSorter.SortKey(COL_ORIG, SortOrder.ASCENDING)
                        ));
                    }
                    case 1 -> {
                        // ASC auf diese Spalte + ORIG als TIE-BREAK
                        sorter.setSortKeys(java.util.List.of(
                                new RowSorter.SortKey(modelCol, SortOrder.ASCENDING),
                                new RowSorter.SortKey(COL_ORIG, SortOrder.ASCENDING)
                        ));
                    }
                    case 2 -> {
                        // DESC auf diese Spalte + ORIG als TIE-BREAK (bleibt deterministisch)
                        sorter.setSortKeys(java.util.List.of(
                                new RowSorter.SortKey(modelCol, SortOrder.DESCENDING),
                                new RowSorter.SortKey(COL_ORIG, SortOrder.ASCENDING)
                        ));
                    }
                }

// Andere Spalten zurücksetzen (nur 1 Sortierspalte gleichzeitig, außer ORIG)
                for (int c = 0; c < sortMode.length; c++) if (c != modelCol) sortMode[c] = 0;
            }
        });

        JScrollPane scrollTable = new JScrollPane(table);

        // The log sits in the upper pane and the table in the lower one; the table gets 65 percent
        // of any extra height when the window is resized.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollLog, scrollTable);
        split.setResizeWeight(0.35);
        split.setDividerLocation(150);


        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);

        // ---------------- FileChooser ----------------
        imgChooser = new JFileChooser();
        // The last folders are kept in preferences under separate keys for images and for host
        // files, and are used only if they still exist as directories.
        String lastFolderIMG = Controller.preferences.get("LastPath-ImageExplorer-IMG", null);

        if (lastFolderIMG != null) {
            File dir = new File(lastFolderIMG);
            if (dir.isDirectory()) {
                imgChooser.setCurrentDirectory(dir);
            }
        }

        fileChooser = new JFileChooser();
        String lastFolderFILES = Controller.preferences.get("LastPath-ImageExplorer-FILES", null);

        if (lastFolderFILES != null) {
            File dir = new File(lastFolderFILES);
            if (dir.isDirectory()) {
                fileChooser.setCurrentDirectory(dir);
            }
        }


        // ---------------- Actions ----------------
        openButton.addActionListener(e -> chooseImageFile());
        deleteButton.addActionListener(e -> deleteSelectedFile());
        importButton.addActionListener(e -> importFile());
        exportButton.addActionListener(e -> exportSelectedFile());
        saveButton.addActionListener(e -> saveDiskImageFile(false));
        saveAsButton.addActionListener(e -> saveDiskImageFile(true));



        // Delete and export follow the selection: they are on only while a row is selected and an
        // image is loaded.
        table.getSelectionModel().addListSelectionListener(e -> {
            boolean sel = table.getSelectedRow() >= 0 && img != null;
            deleteButton.setEnabled(sel);
            exportButton.setEnabled(sel);
        });




    }

    // helper für Auswahl in Model-Zeile
    private int getSelectedModelRow() {
        // Returns -1 with no selection; otherwise maps the view row through the sorter to the
        // model row that holds the values.
        int viewRow = table.getSelectedRow();
        return (viewRow < 0) ? -1 : table.convertRowIndexToModel(viewRow);
    }

    /**
     * Picks the geometry by the image length alone, and only the 819200-byte case returns true.
     * For lengths matched by no case, the fields keep the values of the previous image.
     */
    private boolean analyzeImage() {
        boolean valid;
        switch (img.length) {
            case 256256:
                tracks = 77;
                sides = 1;
                sectorsPerTrack = 26;
                sectorSize = 128;
                recordSize = 128;
                reservedTracks = 2;
                dirOffset = reservedTracks * sectorsPerTrack * sectorSize;
                dirEntries = 256;
                dirBytes = dirEntries * 32;
                blockSize = 1024;
                dirBlocks = dirBytes / blockSize;
                formatName = "8\" CP/M 68K Format (250 kByte)";
                valid = false;
                break;
            case 819200:
                tracks = 80;
                sides = 2;
                sectorsPerTrack = 5;
                sectorSize = 1024;
                recordSize = 128;
                reservedTracks = 4;
                // The directory starts right after the reserved tracks: 4 × 5 × 1024 = 20480 bytes
                // in.
                dirOffset = reservedTracks * sectorsPerTrack * sectorSize;
                dirEntries = 256;
                dirBytes = dirEntries * 32;
                // A 2048-byte block holds 16 records of 128 bytes, so one directory entry with 8
                // blocks covers 128 records, or 16 KB.
                blockSize = 2048;
                dirBlocks = dirBytes / blockSize;
                formatName = "NDR NKC Format (800 kByte)";
                valid = true;
                break;

            default:
                valid = false;
                break;
        }
        // Prints the geometry to standard output; for an unknown length these are the previous or
        // zero values.
        System.out.printf("Tracks=%d Reserved=%d Sides=%d SectorSize=%d SectorsPerTrack=%d \n", tracks, reservedTracks, sides, sectorSize, sectorsPerTrack);
        System.out.printf("DirEntries=%d DirBytes=%d DirOffset=%d BlockSize=%d \n", dirEntries, dirBytes, dirOffset, blockSize);
        System.out.printf("Erkanntes Format: %s \n", formatName);
        return valid;
    }

    /**
     * Reads the chosen file fully into img before checking it. It then either fills the table and
     * enables import and save, or clears the table and disables them.
     */
    private void chooseImageFile() {
        if (imgChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            log.setText("");
            this.inputFile = imgChooser.getSelectedFile();
            Controller.preferences.put("LastPath-ImageExplorer-IMG", imgChooser.getCurrentDirectory().getAbsolutePath());
            log(Controller.bundle.getString("DE_LOG_DI") + inputFile.getAbsolutePath());
            try {
                img = Files.readAllBytes(inputFile.toPath());
                boolean valid = analyzeImage();
                if (valid) {
                    log("Erkanntes Diskettenformat: " + formatName);
                    // The directory is read from dirOffset for dirBytes, both just set by
                    // analyzeImage, so analyzeImage must run first.
                    List<DirEntry> entries = parseDirectory(img, dirOffset, dirBytes);
                    populateTable(entries);
                    importButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveAsButton.setEnabled(true);
                } else {
                    log("Diskettenformat nicht erkannt!");
                    model.setRowCount(0);
                    currentGroups.clear();
                    importButton.setEnabled(false);
                    saveButton.setEnabled(false);
                    saveAsButton.setEnabled(false);
                }
            } catch (IOException ex) {
                log(Controller.bundle.getString("DE_ERR_READ") + ex.getMessage());
                // The image shown before is not the chosen file, so nothing is saved over it.
                model.setRowCount(0);
                currentGroups.clear();
                importButton.setEnabled(false);
                saveButton.setEnabled(false);
                saveAsButton.setEnabled(false);
            }
        }
    }

    /**
     * Baut die Tabelle aus dem aktuellen Directory auf (gruppiert Extents -> 1 Zeile pro Datei).
     */
    private void populateTable(List<DirEntry> entries) {
        // Rebuilds from scratch: the model and the group map are cleared first, so a row and its
        // group always come from the same pass.
        model.setRowCount(0);
        currentGroups.clear();

        // Gruppieren nach (user, filename)
        for (DirEntry de : entries) {
            // Free slots (user 0xE5) and entries with user numbers above 15 are skipped.
            if (!de.isUsed()) continue;
            // Extents with the same user and name fall into one group in directory order, whatever
            // their EX values.
            String key = de.user + ":" + de.getFilename();
            currentGroups.computeIfAbsent(key, k -> new Group(de.user, de.getFilename())).add(de);
        }

        int origIndex = 0; // laufende Nummer – bleibt stabil, unabhängig von anzeigespalten

        for (Group g : currentGroups.values()) {
            model.addRow(new Object[]{
                    g.user,
                    g.name,
                    g.getSizeBytes(),
                    g.getTotalRecords(),
                    g.extents.size(),
                    origIndex  // ORIG in der letzten (versteckten) Spalte
            });
            origIndex++;
        }

// Wieder Default: Platte (ORIG ASC)
        sorter.setSortKeys(java.util.List.of(new RowSorter.SortKey(COL_ORIG, SortOrder.ASCENDING)));

        // Counts groups, that is files, not directory entries.
        log(currentGroups.size() + Controller.bundle.getString("DE_LOG_FF"));
    }

    /**
     * Liest das Directory (32-Byte Einträge) aus dem Image.
     */
    private List<DirEntry> parseDirectory(byte[] img, int offset, int length) {
        List<DirEntry> list = new ArrayList<>();
        // Clamps to the image length so a short image yields only the whole 32-byte slots that
        // fit; each entry keeps its absolute offset for later writes.
        int end = Math.min(img.length, offset + length);
        for (int pos = offset; pos + 32 <= end; pos += 32) {
            DirEntry de = new DirEntry(Arrays.copyOfRange(img, pos, pos + 32), pos);
            list.add(de);
        }
        return list;
    }

    /**
     * Deletes by setting the user byte of each of the file's entries to 0xE5. The name, the block
     * list and the data blocks stay in the image, but computeUsedBlocks then no longer counts
     * those blocks as used.
     */
    private void deleteSelectedFile() {
        int viewRow = table.getSelectedRow();
        if (viewRow < 0) return;
        int modelRow = getSelectedModelRow();

        String name = (String) model.getValueAt(modelRow, COL_NAME);
        int user = (Integer) model.getValueAt(modelRow, COL_USER);
        // The lookup key is built the same way populateTable builds it: user, then a colon, then
        // the name.
        String key = user + ":" + name;

        Group g = currentGroups.get(key);
        if (g == null) return;

        // aktuelle Sortierung sichern (damit Anzeige nicht “springt”)
        java.util.List<? extends RowSorter.SortKey> savedSort =
                new java.util.ArrayList<>(table.getRowSorter().getSortKeys());

        // Im Image alle dazugehörigen Directory-Einträge LÖSCHEN (0xE5)
        for (DirEntry de : g.extents) {
            img[de.offset] = (byte) 0xE5;
        }

        log(Controller.bundle.getString("DE_LOG_DEL") + name + " (User " + user + ")");

        // Tabelle neu aufbauen ...
        List<DirEntry> fresh = parseDirectory(img, dirOffset, dirBytes);
        // populateTable resets the sort keys to ORIG, so the saved keys are put back afterwards.
        populateTable(fresh);

        // ... und gleiche Sortierung danach wieder anwenden
        table.getRowSorter().setSortKeys(savedSort);
    }

    /**
     * Joins the data blocks of every entry of the file, in the order the entries appear in the
     * directory, then cuts the result to the record count times the record size, so the output is
     * rounded up to whole records.
     */
    private void exportSelectedFile() {
        int viewRow = table.getSelectedRow();
        if (viewRow < 0) return;
        int modelRow = getSelectedModelRow();

        String name = (String) model.getValueAt(modelRow, COL_NAME);
        int user = (Integer) model.getValueAt(modelRow, COL_USER);
        String key = user + ":" + name;

        Group g = currentGroups.get(key);
        // Example: an entry with RC 40 gives 40 × 128 = 5120 bytes, although three 2048-byte
        // blocks are read.
        int totalBytes = g.getTotalRecords() * recordSize;

        if (totalBytes <= 0) {
            JOptionPane.showMessageDialog(this,
                    "Datei hat 0 Bytes (keine Records).",
                    "Export", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream(totalBytes);
        for (DirEntry de : g.extents) {
            for (int block = 0; block < 8; block++) {
                int blockNo = de.blocks[block];
                // Block number 0 marks an unused slot in the list, since block 0 holds the
                // directory.
                if (blockNo == 0) continue;
                // Block 0 begins at the directory, so on the 800 kByte layout block 4 starts at
                // 20480 + 4 × 2048 = 28672.
                int blockAddr = dirOffset + blockNo * blockSize;
                bos.write(img, blockAddr, blockSize);
            }
        }
        byte[] out = bos.toByteArray();

        // Trimming drops the unused tail of the last block, so bytes beyond the last record are
        // not exported.
        if (out.length > totalBytes) {
            out = Arrays.copyOf(out, totalBytes);
        }

        // A fresh chooser opens in its default folder rather than in fileChooser's remembered one,
        // but the folder it ends in is still stored as the last file path.
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(new File(name));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Controller.preferences.put("LastPath-ImageExplorer-FILES", fc.getCurrentDirectory().getAbsolutePath());

        try {
            Files.write(fc.getSelectedFile().toPath(), out);
            log("Exportiert: " + fc.getSelectedFile().getAbsolutePath() + " (" + out.length + " Bytes)");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Fehler beim Schreiben: " + ex.getMessage(),
                    "Export", JOptionPane.ERROR_MESSAGE);
        }


    }

    /**
     * Checks, in this order, for a name clash with a user-0 file, enough free directory slots and
     * enough free blocks, and only then writes; on any failure img is left as it was.
     */
    private void importFile() {
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            newFile = fileChooser.getSelectedFile();
            Controller.preferences.put("LastPath-ImageExplorer-FILES", fileChooser.getCurrentDirectory().getAbsolutePath());
            log(Controller.bundle.getString("DE_LOG_ADD") + newFile.getAbsolutePath());

            try {
                newData = Files.readAllBytes(newFile.toPath());

                String[] cpmName = toCpmName(newFile.getName());
                // Imports are always written as user 0 (see createDirEntry), so only user-0 groups
                // are checked for the same name, written as getFilename writes it.
                String key = "0:" + cpmName[0].trim() + (cpmName[1].isBlank() ? "" : "." + cpmName[1].trim());
                Group g = currentGroups.get(key);
                if (g != null) {
                    log(Controller.bundle.getString("DE_ERR_EXISTS"));
                    return;
                }

                // Gives up before touching the image when too few directory entries are marked
                // 0xE5: an entry lists 8 blocks, so a file takes one entry per 16 KB started.
                int entryBytes = 8 * blockSize;
                if (freeDirectorySlotCount() < Math.max(1, (newData.length + entryBytes - 1) / entryBytes)) {
                    log(Controller.bundle.getString("DE_ERR_DIRFULL"));
                    return;
                }
                // usedBlocks must be rebuilt from the current directory here, because
                // freeBlockCount and putFile both read it.
                computeUsedBlocks();
                // Example: a 5000-byte file needs (5000 + 2047) / 2048 = 3 blocks.
                int blocksNeeded = (newData.length + blockSize - 1)/blockSize; // aufrunden
                if (blocksNeeded <= freeBlockCount()) {
                    putFile();
                    // The table is rebuilt from the directory bytes, so the new file appears
                    // exactly as it was written.
                    List<DirEntry> fresh = parseDirectory(img, dirOffset, dirBytes);
                    populateTable(fresh);
                } else {
                    log(Controller.bundle.getString("DE_ERR_DISKFULL"));
                }

            } catch (IOException ex) {
                log(Controller.bundle.getString("DE_ERR_READ") + ex.getMessage());
            }
        }
    }

    /**
     * Writes newData block by block, filling a directory entry with up to 8 block numbers and
     * writing that entry back into img after every block. Writing it at once marks the slot as
     * used, because user 0 is not 0xE5, so findFreeDirectorySlot returns a different slot when the
     * next extent starts.
     */
    private void putFile() {
        // initialisiere zustandsvariablen
        filePointer = 0; entryBlockIndex=0; extentNo=0;
        fileDone = false;
        // erzeuge directory eintrag
        createDirEntry();

        //suche freien directory eintrag
        dirAddress = findFreeDirectorySlot();

        // finde freien block
        int freeBlock = usedBlocks.isEmpty() ? dirBlocks : findFreeBlock(usedBlocks.get(0));
        // With no used blocks the search starts at dirBlocks, the first block after the directory;
        // otherwise it looks for the first gap above the lowest used block.
        blockOffset = dirOffset + freeBlock*blockSize;

        while (!fileDone) {

            copyBlockData();   // kopiere blockData
            usedBlocks.add(freeBlock);
            // findFreeBlock scans the list in order for a gap, so the list must stay sorted after
            // each addition.
            Collections.sort(usedBlocks);

            // schreibe freeBlock Nummer in dirEntry (2 Bytes, little endian)
            dirEntry[16 + 2*entryBlockIndex] = (byte)(freeBlock & 0xff); // LSB
            dirEntry[16 + 2*entryBlockIndex + 1] = (byte)((freeBlock >> 8) & 0xff); // MSB

            // aktualisiere dirEntry

            for (int i = 0; i< dirEntry.length; i++) {
                img[dirAddress + i] = dirEntry[i];
            }

            // Stopping here keeps entryBlockIndex from moving on, so a file that ends exactly on
            // an entry's eighth block does not start another entry.
            if (fileDone) break;
            // sind ein oder mehr directory-einträge voll?
            if (++entryBlockIndex > 7) { // ja
                // neuer dirEntry
                extentNo++;
                // Example: a 20000-byte file takes 10 blocks; 8 go into the entry with EX 0, and
                // the remaining 2 go into a second entry with EX 1.
                entryBlockIndex = 0;
                createDirEntry();
                dirAddress = findFreeDirectorySlot();
            }
            // finde freeBlock
            freeBlock = findFreeBlock(usedBlocks.get(0));
            blockOffset = dirOffset + blockSize * freeBlock;

        }
    }

    // diese methode kopiert file-daten in einen block.
// max. sind blockSize bytes zu verarbeiten.
// falls die dateilänge nicht durch recordSize teilbar ist wird der
// letzte angefangene record mitgezählt.
    private void copyBlockData() {

        // With empty newData no byte is copied, fileDone is true at once and RC stays 0, yet
        // putFile still records one block in the entry.
        int storedBytes = 0;

        for (int i = 0; i < blockSize; i++) {
            // Once the data is used up, the rest of the block keeps its previous image content.
            if (filePointer < newData.length) {
                img[blockOffset + i] = newData[filePointer];
                filePointer++;
                storedBytes++;
            }
        }
        // A file that ends with this block needs no further one.
        fileDone = filePointer == newData.length;
        // Example: a full block adds 2048 / 128 = 16, and a last block of 904 bytes adds (904 +
        // 127) / 128 = 8, so a 5000-byte file ends with RC 40.
        dirEntry[15] += (storedBytes + recordSize - 1)/recordSize;

    }

    // diese methode erzeugt einen neuen directory eintrag
    private void createDirEntry() {

        // dateiname und extension extrahieren
        dirEntry = new byte[32];

        // Name and extension come from newFile, so every entry of one import repeats the same 11
        // name bytes and differs only in EX, RC and the block list.
        String fileName = newFile.getName();

        String[] cp = toCpmName(fileName);

        String cpmName = cp[0], cpmExt = cp[1];

        dirEntry[0] = 0; // User 0

        writeCpmName(dirEntry, 1, cpmName, 8);
        writeCpmName(dirEntry, 9, cpmExt, 3);

        // Extent-Nummer
        dirEntry[12] = (byte) (extentNo);       // EX
        dirEntry[13] = 0;                       // S1
        dirEntry[14] = 0;                       // S2
        dirEntry[15] = 0;                       // RC

        // Blockliste initial leeren (on-disk 16-bit LE)
        for (int i = 16; i < 32; i++) dirEntry[i] = 0x00;




    }

    // findet einen freien directory eintrag
    private int findFreeDirectorySlot() {
        // Returns the absolute offset of the first slot whose user byte is 0xE5, or -1 when none
        // is left; importFile checks the count beforehand.
        int end = dirOffset+dirBytes;

        for (int pos = dirOffset; pos + 32 <= end; pos += 32) {
            if ((img[pos] & 0xFF) == 0xE5) {
                return  pos;
            }
        }

        return -1;
    }

    // zählt die freien directory einträge
    private int freeDirectorySlotCount() {
        // Counts free slots the same way findFreeDirectorySlot finds them, so a count of n allows
        // n searches as long as each found slot is written in between, as putFile does.
        int count = 0;
        for (int pos = dirOffset; pos + 32 <= dirOffset + dirBytes; pos += 32) {
            if ((img[pos] & 0xFF) == 0xE5) count++;
        }
        return count;
    }

    /**
     * Sorted block numbers of every used entry, rebuilt by computeUsedBlocks and extended by
     * putFile as blocks are taken.
     */
    ArrayList<Integer> usedBlocks = new ArrayList<>();

    // berechnet belegte blöcke und setzt diese in den usedBlocks
    private void computeUsedBlocks() {

        // Cleared first, so the blocks of a deleted file, whose entries now read 0xE5, drop out.
        usedBlocks.clear();
        List<DirEntry> delist = parseDirectory(img, dirOffset, dirBytes);
        // wir erzeugen eine liste der belegten Blöcke und sortieren sie
        for (DirEntry de: delist) {
            if (de.isUsed()) {
                for (int i = 0; i < de.blocks.length; i++) {
                    if (de.blocks[i] != 0)  usedBlocks.add(de.blocks[i]);

                }
            }
        }
        Collections.sort(usedBlocks);

    }

    // berechnet einen freien block aus der usedBlock liste
    private int findFreeBlock(int start) {

        // An empty list has no gaps, so start itself is free.
        if (usedBlocks.isEmpty()) return start;

        // Example: used blocks [4, 5, 7] with start 4 give 6, the first gap; with no gap, the
        // number after the last used block is returned.
        int expected = start;

        for (int num: usedBlocks) {
            if (num != expected) return expected;
            expected++;
        }

        return expected;
    }

    // compute free blocks
    private int freeBlockCount() {
        // The blocks behind the reserved tracks, less the directory: 390 - 4 = 386 on 800 kByte.
        return (img.length - dirOffset) / blockSize - dirBlocks - usedBlocks.size();
    }

    /**
     * Writes the whole img array over the target. Plain Save uses inputFile and asks for a file
     * only when none is set; Save As always asks.
     */
    private void saveDiskImageFile(boolean saveAs) {
        if (img == null) return;

        File target = inputFile;

        if (saveAs || target == null) {
            if (imgChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
            target = imgChooser.getSelectedFile();
        }


        try {
            Files.write(target.toPath(), img);
            log(Controller.bundle.getString("DE_LOG_SAVED") + target.getAbsolutePath());
            // The new target becomes the Save destination only after a successful write.
            inputFile = target;
        } catch (IOException ex) {
            log(Controller.bundle.getString("DE_ERR_WRITE") + ex.getMessage());
        }
    }

    /**
     * Prints each byte of a block as a character to standard output; block numbers count from
     * dirOffset, as in the export.
     */
    private void dumpBlock(int blockno) {
        int offset = dirOffset + blockno*blockSize;
        for (int i = 0; i< blockSize; i++) {
            System.out.printf("%c",(char)img[offset+i]);
        }
        System.out.println();
    }

    /**
     * Prints the current usedBlocks list on one line to standard output.
     */
    private void dumpUsedBlocks() {
        System.out.print("usedBlocks: ");
        for (int block: usedBlocks) {
            System.out.printf("%d ",block);

        }
        System.out.println();

    }

    // Baut aus dem Dateinamen (mit Punkt) den CP/M-Namen + Extension (uppercase, sanitized)
    private static String[] toCpmName(String filename) {
        // Splits at the last dot, so "my.file.c" gives base "my.file" and extension "c", which
        // become "MY_FILE " and "C  "; a name without a dot gets a blank extension.
        int dot = filename.lastIndexOf('.');
        String base = dot >= 0 ? filename.substring(0, dot) : filename;
        String ext  = dot >= 0 ? filename.substring(dot + 1) : "";

        base = sanitizeCpm(base, 8);
        ext  = sanitizeCpm(ext, 3);
        return new String[]{ base.toUpperCase(Locale.ROOT), ext.toUpperCase(Locale.ROOT) };
    }

    // Erlaubt A-Z, 0-9 und einige gängige Zeichen; alles andere -> '_'
    private static String sanitizeCpm(String s, int max) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            char c = Character.toUpperCase(ch);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c=='_' || c=='$' || c=='-') {
                sb.append(c);
            } else {
                sb.append('_');
            }
            // Stops at max characters, so "longfilename" becomes "LONGFILE"; shorter results are
            // padded with spaces to exactly max.
            if (sb.length() == max) break;
        }
        // auf feste Breite 'max' auffüllen (mit Spaces)
        while (sb.length() < max) sb.append(' ');
        return sb.toString();
    }

    // Schreibt 'len' Bytes Text mit Bit7=0, aufgefüllt mit Spaces
    private static void writeCpmName(byte[] dst, int off, String text, int len) {
        for (int i = 0; i < len; i++) {
            char c = (i < text.length()) ? text.charAt(i) : ' ';
            // Masking with 0x7F clears bit 7 of each byte, and positions beyond the text get
            // spaces.
            dst[off + i] = (byte) (c & 0x7F);
        }
    }

    private void log(String msg) {
        log.append(msg + "\n");
        // Moving the caret to the end keeps the newest message in view.
        log.setCaretPosition(log.getDocument().getLength());
    }

    static int dirEntryCount = 0;  //test
    // --------- Hilfsklassen ---------
    static class DirEntry {
        /**
         * raw is the copied 32-byte slot and offset its absolute position in img, which delete
         * uses to mark the slot free.
         */
        final byte[] raw;
        final int offset; // absolute im img
        final int user, ex, s1, s2, rc;
        final String name, ext;
        final int[] alloc; // 16 Bytes
        final int[] blocks; // 8 Blocknummern


        DirEntry(byte[] raw, int offset) {
            this.raw = raw;
            this.offset = offset;
            this.user = Byte.toUnsignedInt(raw[0]);
            this.name = readPaddedAsciiMask7(raw, 1, 8);
            this.ext  = readPaddedAsciiMask7(raw, 9, 3);
            this.ex   = Byte.toUnsignedInt(raw[12]);
            this.s1   = Byte.toUnsignedInt(raw[13]);
            this.s2   = Byte.toUnsignedInt(raw[14]);
            this.rc   = Byte.toUnsignedInt(raw[15]);
            this.alloc = new int[16];
            blocks = new int[8];

            for (int i = 0; i < 16; i++) this.alloc[i] = Byte.toUnsignedInt(raw[16 + i]);

            // rohe Blockliste (little endian) in Blocknummern konvertieren
            for (int i = 0; i<16; i+=2) {
                // Each pair of bytes is little endian: 0x05 followed by 0x01 gives 5 + 256 × 1 =
                // 261.
                blocks[i/2] = alloc[i] + 256*alloc[i+1];
            }

            dirEntryCount++;
        }

        /**
         * Prints the eight block numbers as four-digit hex to standard output.
         */
        void printBlocks() {


            for (int i = 0; i<8; i++) {
                System.out.printf("%04X ",blocks[i]);
            }
            System.out.println();
        }

        /**
         * User numbers 0 to 15 count as used; 0xE5 marks a free slot, and any other value is
         * skipped as well.
         */
        boolean isUsed() {
            return user != 0xE5 && user <= 15;
        }

        /**
         * Trims the space padding and adds the dot only with a nonblank extension: "README" with
         * "TXT" gives "README.TXT", and with a blank extension just "README".
         */
        String getFilename() {
            String base = name.trim();
            String e = ext.trim();
            return e.isEmpty() ? base : base + "." + e;
        }

        /**
         * Keeps the low 7 bits of each byte and turns control codes and DEL into spaces, so later
         * trimming removes them along with the padding.
         */
        static String readPaddedAsciiMask7(byte[] bytes, int off, int len) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                int c = bytes[off + i] & 0x7F;
                if (c < 0x20 || c > 0x7E) c = ' ';
                sb.append((char) c);
            }
            return sb.toString();
        }
    }


    /**
     * Fasst mehrere Extents (ex > 0) zu einer logischen Datei zusammen.
     */
    static class Group {
        /**
         * Holds the entries of one user and name in the order add is called, which is directory
         * order.
         */
        final int user; final String name; final List<DirEntry> extents = new ArrayList<>();
        Group(int user, String name) { this.user = user; this.name = name; }
        void add(DirEntry e) { extents.add(e); }
        /**
         * Sums RC over all extents: an entry with EX 0 and RC 128 plus one with EX 1 and RC 32
         * give 160 records.
         */
        int getTotalRecords() { int r=0; for (DirEntry e : extents) r += e.rc; return r; }
        /**
         * Uses a fixed 128 bytes per record, so 160 records give 20480 bytes.
         */
        int getSizeBytes() { return getTotalRecords() * 128; }
    }
}
