/*
 * Shows four 8-bit ports of the device model as rows of icon labels: two LED rows for the outputs
 * and two switch rows for the inputs. Each label's enabled state is its bit value, so the normal
 * icon (red LED, switch on) means 1 and the disabled icon (gray LED, switch off) means 0. A click
 * on a switch flips its state, rebuilds the whole port byte and pushes it to the device with
 * setIn0 or setIn1. updateDisplay goes the other way, reading both output values and setting each
 * LED from its bit. The device must be set, either through the constructor or setIOE_USB, before
 * any click or display update.
 */
package NKC.hardware;

import NKC.Frame;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IOE_USB_Frame extends JPanel implements Frame
{
  /**
   * Stays null after the no-argument constructor until setIOE_USB is called, and every click
   * handler and updateDisplay dereferences it.
   */
  private IOE_USB ioeusb;

  private ImageIcon ledRed;
  private ImageIcon ledGray;

  private ImageIcon switchOn;
  private ImageIcon switchOff;

  private final JLabel outport0[] = new JLabel[8];
  private final JLabel outport1[] = new JLabel[8];
  private final JLabel inport0[] = new JLabel[8];
  private final JLabel inport1[] = new JLabel[8];

  public IOE_USB_Frame()
  {
    super();

    // Icons are scaled once here, LEDs to 12x12 and switches to 12x18, to match the label sizes
    // set in initUI.
    ImageIcon pngRed = new ImageIcon(getClass().getResource(
        "/resources/images/ledred.png"));
    Image redScaled = pngRed.getImage().getScaledInstance(12, 12,
        java.awt.Image.SCALE_SMOOTH);
    ledRed = new ImageIcon(redScaled);

    ImageIcon pngGray = new ImageIcon(getClass().getResource(
        "/resources/images/ledgray.png"));
    Image grayScaled = pngGray.getImage().getScaledInstance(12, 12,
        java.awt.Image.SCALE_SMOOTH);
    ledGray = new ImageIcon(grayScaled);

    ImageIcon pngOn = new ImageIcon(getClass().getResource(
        "/resources/images/switchon.png"));
    Image onScaled = pngOn.getImage().getScaledInstance(12, 18,
        java.awt.Image.SCALE_SMOOTH);
    switchOn = new ImageIcon(onScaled);

    ImageIcon pngOff = new ImageIcon(getClass().getResource(
        "/resources/images/switchoff.png"));
    Image offScaled = pngOff.getImage().getScaledInstance(12, 18,
        java.awt.Image.SCALE_SMOOTH);
    switchOff = new ImageIcon(offScaled);

    initUI();
  }

  public IOE_USB_Frame(IOE_USB ioeusb)
  {
    this();
    this.ioeusb = ioeusb;
  }

  public void setIOE_USB(IOE_USB ioeusb)
  {
    this.ioeusb = ioeusb;
  }

  private void initUI()
  {
    // With a null layout every child is placed by absolute coordinates and needs an explicit size.
    setLayout(null);
    setBackground(Color.WHITE);

    JLabel lblOut0 = new JLabel("Output Port 0");
    lblOut0.setLocation(5, 5);
    lblOut0.setSize(100, 12);
    add(lblOut0);

    JLabel lblOut1 = new JLabel("Output Port 1");
    lblOut1.setLocation(5, 35);
    lblOut1.setSize(100, 12);
    add(lblOut1);

    for (int i = 0; i < 8; i++)
    {
      outport0[i] = new JLabel();
      outport0[i].setIcon(ledRed);
      outport0[i].setDisabledIcon(ledGray);
      // The x position is 115 - 15*i, so bit 0 sits rightmost at 115 and bit 7 leftmost at 10.
      outport0[i].setLocation(115 - 15 * i, 20);
      outport0[i].setSize(12, 12);
      // Labels start disabled, so every LED starts gray, meaning bit value 0.
      outport0[i].setEnabled(false);
      outport0[i].setVisible(true);
      add(outport0[i]);

      outport1[i] = new JLabel();
      outport1[i].setIcon(ledRed);
      outport1[i].setDisabledIcon(ledGray);
      outport1[i].setLocation(115 - 15 * i, 50);
      outport1[i].setSize(12, 12);
      outport1[i].setEnabled(false);
      outport1[i].setVisible(true);
      add(outport1[i]);
    }

    JLabel lblIn0 = new JLabel("Input Port 0");
    lblIn0.setLocation(5, 70);
    lblIn0.setSize(100, 12);
    add(lblIn0);

    JLabel lblIn1 = new JLabel("Input Port 1");
    lblIn1.setLocation(5, 105);
    lblIn1.setSize(100, 12);
    add(lblIn1);

    for (int i = 0; i < 8; i++)
    {
      inport0[i] = new JLabel();
      // Switches also start disabled, showing the off icon, which agrees with the device's in0 and
      // in1 starting at 0.
      inport0[i].setIcon(switchOn);
      inport0[i].setDisabledIcon(switchOff);
      inport0[i].setLocation(115 - 15 * i, 85);
      inport0[i].setSize(12, 18);
      inport0[i].setEnabled(false);
      inport0[i].setVisible(true);
      add(inport0[i]);

      inport1[i] = new JLabel();
      inport1[i].setIcon(switchOn);
      inport1[i].setDisabledIcon(switchOff);
      inport1[i].setLocation(115 - 15 * i, 120);
      inport1[i].setSize(12, 18);
      inport1[i].setEnabled(false);
      inport1[i].setVisible(true);
      add(inport1[i]);
    }

    for (int i = 0; i < 8; i++)
    {
      inport0[i].addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseClicked(MouseEvent e)
        {
          // A click only flips the enabled state; the port value is then rebuilt from all eight
          // switches, not just the clicked one.
          boolean enabled = e.getComponent().isEnabled();
          e.getComponent().setEnabled(!enabled);
          updateIn0();
        }
      });

      inport1[i].addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseClicked(MouseEvent e)
        {
          boolean enabled = e.getComponent().isEnabled();
          e.getComponent().setEnabled(!enabled);
          updateIn1();
        }
      });
    }

  }

  private void updateIn0()
  {
    int value = 0;
    // Bit i is set when switch i is enabled: switches 0 and 3 on give 0x09.
    for (int i = 0; i < 8; i++)
      if (inport0[i].isEnabled())
        value |= (1 << i);
    ioeusb.setIn0(value);
  }

  private void updateIn1()
  {
    int value = 0;
    for (int i = 0; i < 8; i++)
      if (inport1[i].isEnabled())
        value |= (1 << i);
    ioeusb.setIn1(value);
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Frame#updateDisplay()
   */
  @Override
  public void updateDisplay()
  {
    // getOut0 performs a pin read on the device, so port 0's LEDs mirror chip select, clock and
    // the two data pins, with bits 3 to 5 always lit from the 0x38 mask; each refresh also
    // advances the device's trace counter.
    int out0 = ioeusb.getOut0();
    int out1 = ioeusb.getOut1();

    for (int i = 0; i < 8; i++)
    {
      // LED i is lit exactly when bit i of the port value is set.
      outport0[i].setEnabled((out0 & (1 << i)) == (1 << i));
      outport1[i].setEnabled((out1 & (1 << i)) == (1 << i));
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Frame#startThread()
   */
  @Override
  public void startThread()
  {
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Frame#stopThread()
   */
  @Override
  public void stopThread()
  {
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Frame#setFrameRate(int)
   */
  @Override
  public void setFrameRate(int rate)
  {
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Frame#getMinWidth()
   */
  @Override
  public int getMinWidth()
  {
    // Width and height are fixed: minimum and maximum are both 512 by 256.
    return 512;
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Frame#getMaxWidth()
   */
  @Override
  public int getMaxWidth()
  {
    return 512;
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Frame#getAktWidth()
   */
  @Override
  public int getAktWidth()
  {
    return getWidth();
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Frame#getMinHeight()
   */
  @Override
  public int getMinHeight()
  {
    return 256;
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Frame#getMaxHeight()
   */
  @Override
  public int getMaxHeight()
  {
    return 256;
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Frame#getAktHeight()
   */
  @Override
  public int getAktHeight()
  {
    return getHeight();
  }

}
