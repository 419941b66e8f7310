/*
 * Swing panel for the SER board, laid out with absolute positions in a fixed 512x256 area. The
 * target and port dropdowns call back into SER to change the destination and the host port. SER in
 * turn calls activateLedSEND/RECV, updateCounters and updateSerialParameters as its registers are
 * accessed. Swing timers turn lit LEDs off after TIMER_MS, and updateVisibility shows only the
 * controls that belong to the current destination.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Frame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * SERFrame
 * GUI for SER board
 */
public class SER_Frame extends JPanel implements Frame {

    private SER ser;
    
    private final JLabel picSER;
    private final ImageIcon redLED;
    private final ImageIcon grayLED;

    private JLabel recvLedLabel;
    private JLabel sendLedLabel;
    private JLabel recvLed;
    private JLabel sendLed;
    
    private JLabel targetLabel;
    private JComboBox<String> targetDropdown;

    private JLabel portLabel;
    private JLabel paramLabel;
    protected JComboBox<String> portDropdown;
        
    private JLabel printerLabel;
    private JComboBox<String> printerDropdown;
    
    private JLabel recvBufferLabel;
    private JLabel recvBufferCount;
    private JLabel sendBufferLabel;
    private JLabel sendBufferCount;
    private JButton bufferClearButton;
    private JButton bufferSaveButton;
        
    /**
     * Delay before a lit LED turns gray again; each new access restarts the timer, so steady
     * traffic keeps the LED red.
     */
    private final int TIMER_MS = 500;
    private Timer timerRECV;
    private Timer timerSEND;
    
    public SER_Frame(SER ser) {
        this.ser = ser;
        // load picture
        ImageIcon iconSER = new ImageIcon(getClass().getResource("/resources/images/zyxel.png"));
        Image imgScaled = iconSER.getImage().getScaledInstance(80, 50, Image.SCALE_SMOOTH);
        picSER = new JLabel(new ImageIcon(imgScaled));
        // LED picture
        ImageIcon pngRed  = new ImageIcon(getClass().getResource("/resources/images/ledred.png"));
        Image redScaled = pngRed.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        redLED = new ImageIcon(redScaled);
        // LED picture
        ImageIcon pngGray  = new ImageIcon(getClass().getResource("/resources/images/ledgray.png"));
        Image grayScaled = pngGray.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        grayLED  = new ImageIcon(grayScaled);
        // initialize user interface
        this.initUI();
    }
    
    private void initUI() {
        // With a null layout, every component needs explicit setLocation and setSize, or it stays
        // at size 0.
        setLayout(null);
        // **************************************
        setBackground(Color.WHITE);
        // picture
        if (picSER != null) {
            picSER.setLocation(5, 10);
            picSER.setSize(80, 32);
            add(picSER);
        }
        // RECV LED
        recvLedLabel = new JLabel("RECV");   
        recvLedLabel.setLocation(90,5);
        recvLedLabel.setSize(50,20);
        add(recvLedLabel);

        recvLed = new JLabel(grayLED);
        recvLed.setLocation(100, 25);
        recvLed.setSize(16,16);
        add(recvLed);
        
        // Swing timers fire on the event thread, so the icon is reset there.
        timerRECV = new Timer(TIMER_MS, e -> {
            recvLed.setIcon(grayLED);
        });
        
        // SEND LED
        sendLedLabel = new JLabel("SEND");
        sendLedLabel.setLocation(130,5);
        sendLedLabel.setSize(50,20);
        add(sendLedLabel);

        sendLed = new JLabel(grayLED);
        sendLed.setLocation(140, 25);
        sendLed.setSize(16,16);
        add(sendLed);
        
        timerSEND = new Timer(TIMER_MS, e -> {
            sendLed.setIcon(grayLED);
        });
        
        // **************************************
        // SER target
        targetLabel = new JLabel(Controller.bundle.getString("SER_TARGET_LBL"));
        targetLabel.setLocation(5, 50);
        targetLabel.setSize(80, 22);
        add(targetLabel);

        // Only two entries, and their indexes equal DESTINATION_BUFFER and DESTINATION_SERIAL
        // because the listener passes the index straight to setDestination; reordering them would
        // swap destinations.
        String[] targets = {Controller.bundle.getString("SER_TARGET_BUFFER"),Controller.bundle.getString("SER_TARGET_SERIAL")};

        targetDropdown = new JComboBox<>(targets);
        targetDropdown.setSelectedIndex(1);
        targetDropdown.setToolTipText(Controller.bundle.getString("SER_TARGET_TTT"));
        // The selection is set before the listener is added below, so initialising the dropdown
        // does not call setDestination.
        targetDropdown.setSelectedIndex(ser.getDestination());
        // fixed size
        targetDropdown.setMaximumSize(new Dimension(180, targetDropdown.getPreferredSize().height));
        targetDropdown.setLocation(55, 50);
        targetDropdown.setSize(110, targetDropdown.getPreferredSize().height);
        // CALLBACK
        targetDropdown.addActionListener((ActionEvent evt) -> {
            int index = targetDropdown.getSelectedIndex();
            ser.setDestination(index);
            this.updateVisibility();
        });
        add(targetDropdown);

        // ********************************************************************************************
        // SER SERIAL PORT
        portDropdown = new JComboBox<>();
        portDropdown.setToolTipText(Controller.bundle.getString("SER_PORT_TTT"));
        portDropdown.setLocation(5, 75);
        portDropdown.setSize(160, portDropdown.getPreferredSize().height);
        // Hidden until updateVisibility sees DESTINATION_SERIAL; SER.setDestination fills its
        // items.
        portDropdown.setVisible(false);
        // CALLBACK
        portDropdown.addActionListener((ActionEvent evt) -> {
            int index = portDropdown.getSelectedIndex();
            // Index 0 is the null placeholder and -1 means no selection: selectCommPort(int)
            // rejects -1 and closes the current port for 0.
            ser.selectCommPort(index);
            this.updateVisibility();
        });
        add(portDropdown);
        
        // ********************************************************************************************
        // SER SERIAL Parameters
        paramLabel = new JLabel(ser.getParameterString());   
        // The text comes from getParameterString and is refreshed by updateSerialParameters
        // whenever SER decodes a control or command write.
        paramLabel.setLocation(55,98);
        paramLabel.setForeground(Color.BLUE);
        paramLabel.setSize(80, 22);
        paramLabel.setVisible(false);
        add(paramLabel);
        
        // ********************************************************************************************
        // PRINTER Dropdown
        //
        // ... muss noch geschrieben werden ...
        //
        String[] printers = {"Epson Inkjet","HP LaserJet Color"};

        // Shares its position with portDropdown; updateVisibility shows at most one of the two.
        printerDropdown = new JComboBox<>(printers);
        printerDropdown.setToolTipText("Drucker auswählen");
        printerDropdown.setSelectedIndex(0);
        printerDropdown.setLocation(5, 75);
        printerDropdown.setSize(160, printerDropdown.getPreferredSize().height);
        printerDropdown.setVisible(false);
        this.add(printerDropdown);

        // ********************************************************************************************
        // SER BUFFER RECV
        recvBufferLabel = new JLabel(Controller.bundle.getString("SER_RECV_LABEL"));
        recvBufferLabel.setLocation(5,118);
        recvBufferLabel.setSize(80,20);
        add(recvBufferLabel);
        
        recvBufferCount = new JLabel();
        recvBufferCount.setLocation(50,118);
        recvBufferCount.setSize(80,20);
        recvBufferCount.setHorizontalAlignment(JLabel.RIGHT);
        add(recvBufferCount);
        
        // SER BUFFER SEND
        sendBufferLabel = new JLabel(Controller.bundle.getString("SER_SEND_LABEL"));
        sendBufferLabel.setLocation(5,133);
        sendBufferLabel.setSize(80,20);
        add(sendBufferLabel);
        
        sendBufferCount = new JLabel();
        sendBufferCount.setLocation(50,133);
        sendBufferCount.setSize(80,20);
        sendBufferCount.setHorizontalAlignment(JLabel.RIGHT);
        add(sendBufferCount);
        
        // ********************************************************************************************
        // SER BUFFER CLEAR
        // set the clear buffer button
        ImageIcon imgClose = new ImageIcon(getClass().getResource("/resources/images/_close.png"));
        bufferClearButton = new JButton();
        bufferClearButton.setLocation(142,106);
        bufferClearButton.setSize(24,24);
        bufferClearButton.setFocusable(false);
        bufferClearButton.setToolTipText(Controller.bundle.getString("SER_CLEAR_TTT"));
        bufferClearButton.setIcon(imgClose);
        // clearActionListener is a field, but field initializers run before the constructor body,
        // so it is already set when initUI runs; the same holds for saveActionListener.
        bufferClearButton.addActionListener(clearActionListener);
        add(bufferClearButton);
        
        // ********************************************************************************************
        // SER BUFFER SAVE SEND BUFFER
        // set the save buffer button
        ImageIcon imgSave = new ImageIcon(getClass().getResource("/resources/images/_open.png"));
        bufferSaveButton = new JButton();
        bufferSaveButton.setLocation(142,128);
        bufferSaveButton.setSize(24,24);
        bufferSaveButton.setFocusable(false);
        bufferSaveButton.setToolTipText(Controller.bundle.getString("SER_SAVE_TTT"));
        bufferSaveButton.setIcon(imgSave);
        bufferSaveButton.addActionListener(saveActionListener);
        add(bufferSaveButton);
        
        // *************************************************
        this.updateVisibility();
        // Fills the count labels, which start empty, with the current queue sizes.
        this.updateCounters();
    }

    // BUFFER CLEAR
    ActionListener clearActionListener = (ActionEvent actionEvent) -> {
        // Aktion beim Klicken des Buttons
        ser.clearBuffers();
        // Both counts show 0 after clearing.
        this.updateCounters();
    };
        
    // BUFFER SAVE
    ActionListener saveActionListener = (ActionEvent actionEvent) -> {
        
        // no dialog if buffer is empty
        if (ser.getSentCount() == 0) {
            // An empty SEND buffer only shows a message and returns before the key dispatcher is
            // disabled.
            JOptionPane.showMessageDialog(null, Controller.bundle.getString("SER_DLG_BUFFER_EMPTY"), 
                    Controller.bundle.getString("SER_DLG_BUFFER_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Turned off while the modal dialog is open and turned back on after it, whether the user
        // approves or cancels.
        Controller.disableKeyDispatcher();      // disable keydispatcher NKCEmu

        String userHome = Controller.getUserHome();

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(userHome + File.separator + "NKCEmu" + File.separator + "SER"));
        fileChooser.setDialogTitle(Controller.bundle.getString("SER_SAVE_DLG_TITLE"));

        int result = fileChooser.showSaveDialog(SER_Frame.this);

        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            String fname = selectedFile.getAbsolutePath();
            // The check ignores case: "dump" becomes "dump.SER", while "dump.ser" is kept as it
            // is.
            if (!fname.toUpperCase().endsWith(".SER")) {
                selectedFile = new File(fname + ".SER");
            }
            ser.saveSENDBuffer(selectedFile);
            // A successful save drains SEND, so its count shows 0; after a failure the bytes are
            // restored and the count is unchanged.
            this.updateCounters();
        }
        Controller.enableKeyDispatcher();      // enable keydispatcher NKCEmu
    };
    
    // *********************************************************
    public void updateCounters() {
        // Shows queue sizes from SER, so it needs calling after anything that adds to or drains
        // the queues.
        recvBufferCount.setText(String.format("%d", ser.getReceivedCount()));
        sendBufferCount.setText(String.format("%d", ser.getSentCount()));
    }

    public void activateLedRECV() {
        // The icon turns red, and restart() starts the TIMER_MS delay again from zero.
        recvLed.setIcon(redLED);
        timerRECV.restart();
    }

    public void activateLedSEND() {
        sendLed.setIcon(redLED);
        timerSEND.restart();
    }
   
    public void updateSerialParameters() {
        paramLabel.setText(ser.getParameterString());
    }

    /**
     * Shows the controls of the current destination; in the printer case the parameter label is
     * hidden as well.
     */
    private void updateVisibility() {
        switch (ser.getDestination()) {
            case SER.DESTINATION_BUFFER:
                portDropdown.setVisible(false); 
                paramLabel.setVisible(true);
                printerDropdown.setVisible(false);
                break;
            case SER.DESTINATION_SERIAL:
                portDropdown.setVisible(true); 
                paramLabel.setVisible(true);
                printerDropdown.setVisible(false);
                break;
            case SER.DESTINATION_PRINTER:
                printerDropdown.setVisible(true);
                paramLabel.setVisible(false);
                portDropdown.setVisible(false);
        }
    }
    
    /**
     * METHODS for Frame Interface 
     */
    @Override
    public void updateDisplay() { };

    /**
     * These interface methods do nothing, because the panel changes only through SER callbacks and
     * its own listeners.
     */
    @Override
    public void startThread() { };

    @Override
    public void stopThread() { };

    @Override
    public void setFrameRate(int rate) { };

    /**
     * Minimum and maximum are equal, so the panel has a fixed size of 512x256.
     */
    @Override
    public int getMinWidth() {
        return 512;
    }

    @Override
    public int getMaxWidth() {
        return 512;
    }

    /**
     * Returns the size Swing actually gave the panel.
     */
    @Override
    public int getAktWidth() {
        return this.getWidth();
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
        return this.getHeight();
    }
     
}
