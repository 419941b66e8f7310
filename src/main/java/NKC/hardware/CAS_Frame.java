/*
 * Builds the Swing panel for the cassette: a tape picture, a buffer count label, four buttons and
 * a file name label at fixed positions. The buttons call into the CAS object: load and save open a
 * file chooser under the user's NKCEmu/CAS folder, while rewind and eject act on the tape
 * directly. Both file dialogs turn the controller's key dispatcher off while shown and back on
 * afterwards. The Frame thread and frame-rate calls do nothing here, and the size limits are
 * fixed.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Frame;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Frame for the housing of the CAS
 * 
 */
public class CAS_Frame extends JPanel implements Frame {

    /**
     * Set by the one-argument constructor or setCAS; every button listener calls it without a
     * check, so it must be set before a button is pressed.
     */
    private CAS cas;

    private final JButton loadButton, 
                          saveButton, 
                          ejectButton,
                          rewindButton;
    private JLabel fileLabel, 
                   bufferLabel, 
                   picCAS;

    public CAS_Frame() {
        loadButton     = new JButton(Controller.bundle.getString("CAS_LOAD"));
        saveButton     = new JButton(Controller.bundle.getString("CAS_SAVE"));
        ejectButton    = new JButton(Controller.bundle.getString("CAS_EJECT"));
        rewindButton   = new JButton(Controller.bundle.getString("CAS_REWIND"));
        fileLabel      = new JLabel(Controller.bundle.getString("CAS_BUFFER_EMPTY"));
        bufferLabel    = new JLabel("0");
        ImageIcon iconCAS = new ImageIcon(this.getClass().getResource("/resources/images/cas.jpg"));
        Image imgScaled = iconCAS.getImage().getScaledInstance(80, 50, Image.SCALE_SMOOTH);
        picCAS  = new JLabel(new ImageIcon(imgScaled));
        // The listener fields below are field initializers, which run before this constructor
        // body, so initUI attaches them here without getting null.
        initUI();
    }

    public CAS_Frame(CAS cas) {
        this();
        this.cas = cas;
    }

    public void setCAS(CAS cas) {
        this.cas = cas;
    }

    /**
     * updateDisplay here never changes this label, so its text stays "0" unless a caller of this
     * getter sets it.
     */
    public JLabel getBufferLabel() { return bufferLabel; }

    public JLabel getFileLabel() { return fileLabel; }
    
    // ================================================================================================================

    private void initUI() {
        // With no layout manager each component needs an explicit location and size, or it keeps a
        // zero size and does not show.
        this.setLayout(null);
        this.setBackground(Color.WHITE);

        if (picCAS != null) {
            picCAS.setLocation(5, 5);
            picCAS.setSize(80, 50);
            this.add(picCAS);
        }
        bufferLabel.setLocation(90, 15);
        bufferLabel.setSize(100, 20);
        this.add(bufferLabel);
        
        loadButton.setToolTipText(Controller.bundle.getString("CAS_LOAD_TTT"));
        // The four buttons form a two-by-two grid: load and save at x 5 and 60 wide, rewind and
        // eject at x 70, leaving 5 pixels between columns, with rows at y 65 and 95.
        loadButton.setLocation(5, 65);
        loadButton.setSize(60,24);
        // Not focusable, so clicking a button does not take keyboard focus away from the component
        // that had it.
        loadButton.setFocusable(false);
        loadButton.addActionListener(loadActionListener);
        this.add(loadButton);

        saveButton.setToolTipText(Controller.bundle.getString("CAS_SAVE_TTT"));
        saveButton.setLocation(5, 95);
        saveButton.setSize(60,24);
        saveButton.setFocusable(false);
        saveButton.addActionListener(saveActionListener);
        this.add(saveButton);        
        
        rewindButton.setToolTipText(Controller.bundle.getString("CAS_REWIND_TTT"));
        rewindButton.setLocation(70, 65);
        rewindButton.setSize(75,24);
        rewindButton.setFocusable(false);
        rewindButton.addActionListener(rewindActionListener);
        this.add(rewindButton);

        ejectButton.setToolTipText(Controller.bundle.getString("CAS_EJECT_TTT"));
        ejectButton.setLocation(70, 95);
        ejectButton.setSize(75,24);
        ejectButton.setFocusable(false);
        ejectButton.addActionListener(ejectActionListener);
        this.add(ejectButton);
        
        fileLabel.setLocation(5, 125);
        fileLabel.setSize(200,20);
        this.add(fileLabel);
    }

    // ================================================================================================================
    // Listeners
    // ================================================================================================================

    ActionListener loadActionListener = (ActionEvent actionEvent) -> {
        // Tastatur Eingabe sperren
        Controller.disableKeyDispatcher();
        String userHome = Controller.getUserHome();
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(userHome + File.separator + "NKCEmu" + File.separator + "CAS"));
        fileChooser.setDialogTitle(Controller.bundle.getString("CAS_LOAD_DLG_TITLE"));
        fileChooser.setMultiSelectionEnabled(false);
        int result = fileChooser.showOpenDialog(CAS_Frame.this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            // The label shows the chosen name before loadCAS runs; a cancelled dialog leaves both
            // label and tape as they were.
            this.fileLabel.setText(selectedFile.getName());
            cas.loadCAS(selectedFile); // File einlesen
        }
        // Tastatur Eingabe wieder erlauben
        Controller.enableKeyDispatcher();
    };

    ActionListener saveActionListener = (ActionEvent actionEvent) -> {
        // An empty buffer ends the action with a notice before the key dispatcher is turned off,
        // so this early return leaves the dispatcher untouched.
        if (cas.getBufferSize() == 0) {
            JOptionPane.showMessageDialog(null, Controller.bundle.getString("CAS_DLG_BUFFER_EMPTY"), Controller.bundle.getString("CAS_DLG_BUFFER_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Tastatur Eingabe sperren
        Controller.disableKeyDispatcher();
        String userHome = Controller.getUserHome();
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(userHome + File.separator + "NKCEmu" + File.separator + "CAS"));
        fileChooser.setDialogTitle(Controller.bundle.getString("CAS_SAVE_DLG_TITLE"));
        int result = fileChooser.showSaveDialog(CAS_Frame.this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            String fname = selectedFile.getAbsolutePath();
            // The suffix test ignores case: tape.cas is kept, tape becomes tape.CAS, and tape.bin
            // becomes tape.bin.CAS.
            if (!fname.toUpperCase().endsWith(".CAS")) {
                selectedFile = new File(fname + ".CAS");
            }
            this.fileLabel.setText(selectedFile.getName());
            cas.saveCAS(selectedFile);
        }
        // Tastatur Eingabe wieder erlauben
        Controller.enableKeyDispatcher();
    };

    ActionListener rewindActionListener = (ActionEvent actionEvent) -> {
        cas.rewindTape();
    };

    ActionListener ejectActionListener = (ActionEvent actionEvent) -> {
        cas.ejectTape();
        // After ejecting, the file label goes back to the empty-buffer text that the constructor
        // first shows.
        this.fileLabel.setText(Controller.bundle.getString("CAS_BUFFER_EMPTY"));
    };

    // ================================================================================================================
    // Interface Members
    // ================================================================================================================

    @Override
    public void updateDisplay() {
    }

    @Override
    public void startThread() {
    }

    @Override
    public void stopThread() {
    }

    @Override
    public void setFrameRate(int rate) {
    }

    @Override
    public int getMinWidth() {
        // Minimum and maximum width are both 512 and heights both 256, so the allowed size is a
        // single fixed size, while getAktWidth and getAktHeight return the panel's current Swing
        // size.
        return 512;
    }

    @Override
    public int getMaxWidth() {
        return 512;
    }

    @Override
    public int getAktWidth() {
        return getWidth();
    }

    @Override
    public int getMinHeight() {
        return 256;
    }

    @Override
    public int getMaxHeight() {
        return 256;
    }

    @Override
    public int getAktHeight() {
        return getHeight();
    }
}
