package NKC.hardware;

import NKC.Controller;
import NKC.Frame;

import java.awt.Color;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel showing the four drives of the FLO2 with their images, an LED on the selected drive, and
 * the track and side the controller is on.
 */
public class FLO2_Frame extends JPanel implements Frame {

    /**
     * Must be set through setFLO2 before updateDisplay runs.
     */
    private FLO2 flo;

    private final ImageIcon ledRed;
    private final ImageIcon ledGray;

    private final JLabel drive[] = new JLabel[4];
    private final JLabel fileName[] = new JLabel[4];
    private final JLabel position = new JLabel();

    public FLO2_Frame() {
        super();
        ImageIcon pngRed = new ImageIcon(getClass().getResource("/resources/images/ledred.png"));
        ledRed = new ImageIcon(pngRed.getImage().getScaledInstance(12, 12, Image.SCALE_SMOOTH));
        ImageIcon pngGray = new ImageIcon(getClass().getResource("/resources/images/ledgray.png"));
        ledGray = new ImageIcon(pngGray.getImage().getScaledInstance(12, 12, Image.SCALE_SMOOTH));
        initUI();
    }

    public void setFLO2(FLO2 flo) {
        this.flo = flo;
    }

    private void initUI() {
        // With a null layout, each component needs an explicit location and size.
        this.setLayout(null);
        this.setBackground(Color.WHITE);

        for (int i = 0; i < 4; i++) {
            // The LED shows the drive number; it is lit (enabled) while the drive is selected.
            drive[i] = new JLabel(String.valueOf(i));
            drive[i].setIcon(ledRed);
            drive[i].setDisabledIcon(ledGray);
            drive[i].setLocation(5, 5 + 25 * i);
            drive[i].setSize(30, 20);
            drive[i].setEnabled(false);
            this.add(drive[i]);

            fileName[i] = new JLabel(Controller.bundle.getString("FLO2_NO_DISK"));
            fileName[i].setLocation(40, 5 + 25 * i);
            fileName[i].setSize(195, 20);
            this.add(fileName[i]);
        }
        position.setLocation(5, 110);
        position.setSize(230, 20);
        this.add(position);
    }

    // ================================================================================================================
    // Interface Members
    // ================================================================================================================

    /**
     * Called by the card when the selection, track or side changes, and by Config after loading
     * the disks.
     */
    @Override
    public void updateDisplay() {
        int selected = flo.getSelectedDrive();
        for (int i = 0; i < 4; i++) {
            String name = flo.getFileName(i);
            fileName[i].setText((name == null) ? Controller.bundle.getString("FLO2_NO_DISK") : name);
            drive[i].setEnabled(i == selected);
        }
        position.setText(String.format(Controller.bundle.getString("FLO2_POSITION"), flo.getTrack(), flo.getSide()));
    }

    /**
     * There is no display thread here, so start, stop and frame rate are no-ops.
     */
    @Override
    public void startThread() {
    }

    @Override
    public void stopThread() {
    }

    @Override
    public void setFrameRate(int rate) {
    }

    /**
     * The size is fixed at 240x155, because minimum and maximum are equal.
     */
    @Override
    public int getMinWidth() {
        return 240;
    }

    @Override
    public int getMaxWidth() {
        return 240;
    }

    @Override
    public int getAktWidth() {
        return getWidth();
    }

    @Override
    public int getMinHeight() {
        return 155;
    }

    @Override
    public int getMaxHeight() {
        return 155;
    }

    @Override
    public int getAktHeight() {
        return getHeight();
    }
}
