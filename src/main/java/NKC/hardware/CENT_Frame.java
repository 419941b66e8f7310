/*
 * Builds the Swing panel for the Centronics printer: a printer picture, a red LED picture, save
 * and print buttons, a buffer count label and an icon-only clear button at fixed positions. The
 * buttons call into the CENT object to save its text to a .TXT file chosen under the user's
 * NKCEmu/CENT folder, print the buffer or clear it. toggleCtrlP shows or hides the LED, and
 * updateDisplay writes the current buffer size into the count label.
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
 * Frame for the housing of the CENT, Centronics printer
 * 
 */
public class CENT_Frame extends JPanel implements Frame {

    /**
     * Supplied by the one-argument constructor or setCENT; the listeners and updateDisplay call it
     * directly, so it must be set before either runs.
     */
    private CENT cent;

    private final JButton saveButton, 
                          printButton, 
                          clearButton;
    private JLabel bufferLabel, 
                   picCENT, 
                   picLEDred;
    /**
     * Starts false, matching the LED hidden in initUI; the LED is visible exactly when this flag
     * is true.
     */
    private boolean stateCtrlP;

    public CENT_Frame() {
        saveButton     = new JButton(Controller.bundle.getString("CENT_SAVE"));
        printButton    = new JButton(Controller.bundle.getString("CENT_PRINT"));
        clearButton    = new JButton();
        bufferLabel    = new JLabel("0");
        ImageIcon iconCENT = new ImageIcon(this.getClass().getResource("/resources/images/epson.png"));
        Image epsonScaled = iconCENT.getImage().getScaledInstance(80, 50, Image.SCALE_SMOOTH);
        picCENT  = new JLabel(new ImageIcon(epsonScaled));
        ImageIcon pngRed = new ImageIcon(this.getClass().getResource("/resources/images/ledred.png"));
        Image redScaled = pngRed.getImage().getScaledInstance(10, 10, Image.SCALE_SMOOTH);
        picLEDred  = new JLabel(new ImageIcon(redScaled));
        // Field initializers, including the listeners below, run before this body, so initUI can
        // attach them.
        initUI();
    }

    public CENT_Frame(CENT cent) {
        this();
        this.cent = cent;
    }

    public void setCENT (CENT cent) {
        this.cent = cent;
    }

    public JLabel getBufferLabel() { return bufferLabel; }

    public void toggleCtrlP() {
        // Each call flips the flag, so two calls return the LED to its earlier state; nothing here
        // sets it to a chosen state.
        stateCtrlP = !stateCtrlP;
        picLEDred.setVisible(stateCtrlP);
    }
    
    // ================================================================================================================

    private void initUI() {
        this.setLayout(null);
        this.setBackground(Color.WHITE);

        picCENT.setLocation(5, 5);
        picCENT.setSize(80, 50);
        this.add(picCENT);
        
        picLEDred.setLocation(90, 12);
        picLEDred.setSize(10, 10);
        picLEDred.setVisible(false);
        this.add(picLEDred);
        
        saveButton.setToolTipText(Controller.bundle.getString("CENT_SAVE_TTT"));
        // Save, print and the count label share x 5 and stack at y 65, 95 and 125, 30 pixels
        // apart.
        saveButton.setLocation(5, 65);
        saveButton.setSize(100,24);
        saveButton.setFocusable(false);
        saveButton.addActionListener(saveActionListener);
        this.add(saveButton);        
        
        printButton.setToolTipText(Controller.bundle.getString("CENT_PRINT_TTT"));
        printButton.setLocation(5, 95);
        printButton.setSize(100,24);
        printButton.setFocusable(false);
        printButton.addActionListener(printActionListener);
        this.add(printButton);
        
        bufferLabel.setToolTipText(Controller.bundle.getString("CENT_BUFFER_TTT"));
        bufferLabel.setLocation(5, 125);
        bufferLabel.setSize(75, 20);
        this.add(bufferLabel);
        
        // The clear button was built without text, so this icon is its only label, sized 24 by 24
        // to sit right of the buffer count.
        ImageIcon imgClose = new ImageIcon(this.getClass().getResource("/resources/images/_close.png"));
        clearButton.setToolTipText(Controller.bundle.getString("CENT_DELETE_TTT"));
        clearButton.setLocation(80, 125);
        clearButton.setSize(24, 24);
        clearButton.setFocusable(false);
        clearButton.setIcon(imgClose);
        clearButton.addActionListener(clearActionListener);        
        this.add(clearButton);
        
    }

    // ================================================================================================================
    // Listeners
    // ================================================================================================================

    ActionListener saveActionListener = (ActionEvent actionEvent) -> {
        // An empty buffer shows a notice and returns before the key dispatcher is disabled, so
        // nothing needs re-enabling on this path.
        if (cent.getBufferSize() == 0) {
            JOptionPane.showMessageDialog(null, Controller.bundle.getString("CENT_DLG_BUFFER_EMPTY"), Controller.bundle.getString("CENT_DLG_BUFFER_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Tastatur Eingabe sperren
        Controller.disableKeyDispatcher();
        String userHome = Controller.getUserHome();
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(userHome + File.separator + "NKCEmu" + File.separator + "CENT"));
        fileChooser.setDialogTitle(Controller.bundle.getString("CENT_SAVE_DLG_TITLE"));
        int result = fileChooser.showSaveDialog(CENT_Frame.this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            String fname = selectedFile.getAbsolutePath();
            // Case-insensitive suffix test: out.txt is kept, out becomes out.TXT and out.log
            // becomes out.log.TXT.
            if (!fname.toUpperCase().endsWith(".TXT")) {
                selectedFile = new File(fname + ".TXT");
            }
            // No label here records the chosen file name; only the file passed to saveText
            // reflects it.
            cent.saveText(selectedFile);
        }
        // Tastatur Eingabe wieder erlauben
        Controller.enableKeyDispatcher();
    };

    ActionListener clearActionListener = (ActionEvent actionEvent) -> {
        cent.clearBuffer();
    };
    
    ActionListener printActionListener = (ActionEvent actionEvent) -> {
        cent.printBuffer();
    };

    // ================================================================================================================
    // Interface Members
    // ================================================================================================================

    @Override
    public void updateDisplay() {
        // Concatenating with an empty string turns the buffer size into its decimal text, so 42
        // becomes "42".
        bufferLabel.setText("" + cent.getBufferSize());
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
        // Width is fixed at 512 and height at 256 through matching minimum and maximum values,
        // while the Akt getters report the panel's current size.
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
