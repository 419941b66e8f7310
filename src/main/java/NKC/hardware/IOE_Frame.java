/*
 * Shows the IOE card's two output ports as rows of eight LEDs and its two input ports as rows of
 * eight clickable switches. Each label's enabled state is the value of its bit. updateDisplay
 * copies the card's output bytes onto the LEDs; it has no refresh thread and runs when the card
 * writes an output port or resets. A click toggles one switch, rebuilds that port's byte from all
 * eight switches and passes it to the card with setIn0 or setIn1. The panel reports a fixed size
 * of 512 by 256.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Frame;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel of the IOE: the two output ports as LEDs and the two input ports as clickable switches.
 * Each control's enabled state is the value of its bit.
 */
public class IOE_Frame extends JPanel implements Frame
{
  private IOE ioe;

  private ImageIcon ledRed;
  private ImageIcon ledGray;

  private ImageIcon switchOn;
  private ImageIcon switchOff;

  /**
   * Index i of each array is bit i of its port.
   */
  private final JLabel outport0[] = new JLabel[8];
  private final JLabel outport1[] = new JLabel[8];
  private final JLabel inport0[] = new JLabel[8];
  private final JLabel inport1[] = new JLabel[8];

  /**
   * Builds icons and layout only, so the controller can size its window before any card exists.
   * The card must be attached through setIOE before a switch is clicked or updateDisplay runs.
   */
  public IOE_Frame()
  {
    super();

    // LEDs are scaled to 12x12 and switches to 12x18, the same sizes initUI gives their labels.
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

  public void setIOE(IOE ioe)
  {
    this.ioe = ioe;
  }

  private void initUI()
  {
    // With a null layout, each component needs an explicit location and size.
    setLayout(null);
    setBackground(Color.WHITE);

    JLabel lblOut0 = new JLabel(Controller.bundle.getString("IOE_OUT0"));
    lblOut0.setLocation(5, 5);
    lblOut0.setSize(120, 12);
    add(lblOut0);

    JLabel lblOut1 = new JLabel(Controller.bundle.getString("IOE_OUT1"));
    lblOut1.setLocation(5, 35);
    lblOut1.setSize(120, 12);
    add(lblOut1);

    for (int i = 0; i < 8; i++)
    {
      outport0[i] = new JLabel();
      // The red icon shows while the label is enabled (bit set), and the gray disabled icon while
      // it is clear.
      outport0[i].setIcon(ledRed);
      outport0[i].setDisabledIcon(ledGray);
      // Bit 0 sits rightmost at x=115, and each higher bit moves 15 px left.
      outport0[i].setLocation(115 - 15 * i, 20);
      outport0[i].setSize(12, 12);
      outport0[i].setEnabled(false);
      add(outport0[i]);

      outport1[i] = new JLabel();
      outport1[i].setIcon(ledRed);
      outport1[i].setDisabledIcon(ledGray);
      outport1[i].setLocation(115 - 15 * i, 50);
      outport1[i].setSize(12, 12);
      outport1[i].setEnabled(false);
      add(outport1[i]);
    }

    JLabel lblIn0 = new JLabel(Controller.bundle.getString("IOE_IN0"));
    lblIn0.setLocation(5, 70);
    lblIn0.setSize(120, 12);
    add(lblIn0);

    JLabel lblIn1 = new JLabel(Controller.bundle.getString("IOE_IN1"));
    lblIn1.setLocation(5, 105);
    lblIn1.setSize(120, 12);
    add(lblIn1);

    for (int i = 0; i < 8; i++)
    {
      inport0[i] = new JLabel();
      // switchOn is the enabled icon, so an enabled label is a switch in the on position.
      inport0[i].setIcon(switchOn);
      inport0[i].setDisabledIcon(switchOff);
      inport0[i].setLocation(115 - 15 * i, 85);
      inport0[i].setSize(12, 18);
      // Switches start off, matching the card's input ports starting at 0.
      inport0[i].setEnabled(false);
      add(inport0[i]);

      inport1[i] = new JLabel();
      inport1[i].setIcon(switchOn);
      inport1[i].setDisabledIcon(switchOff);
      inport1[i].setLocation(115 - 15 * i, 120);
      inport1[i].setSize(12, 18);
      inport1[i].setEnabled(false);
      add(inport1[i]);
    }

    for (int i = 0; i < 8; i++)
    {
      // The click flips only the clicked switch, and then the whole port is rebuilt from all eight
      // switches, so the card always receives a complete byte.
      inport0[i].addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseClicked(MouseEvent e)
        {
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

  /**
   * Bit i is set when switch i is enabled; for example, with only switches 1 and 7 on, the card
   * gets 0x82.
   */
  private void updateIn0()
  {
    int value = 0;
    for (int i = 0; i < 8; i++)
      if (inport0[i].isEnabled())
        value |= (1 << i);
    // Needs setIOE to have been called, or the click fails on a null card.
    ioe.setIn0(value);
  }

  private void updateIn1()
  {
    int value = 0;
    for (int i = 0; i < 8; i++)
      if (inport1[i].isEnabled())
        value |= (1 << i);
    ioe.setIn1(value);
  }

  @Override
  public void updateDisplay()
  {
    // Both output bytes are read from the card here; the LEDs keep no value of their own.
    int out0 = ioe.getOut0();
    int out1 = ioe.getOut1();

    for (int i = 0; i < 8; i++)
    {
      // An LED lights when its bit is set; out0 = 0x05 lights LEDs 0 and 2, and bits above 7 have
      // no LED.
      outport0[i].setEnabled((out0 & (1 << i)) == (1 << i));
      outport1[i].setEnabled((out1 & (1 << i)) == (1 << i));
    }
  }

  /**
   * No refresh thread: the display changes only when updateDisplay is called.
   */
  @Override
  public void startThread()
  {
  }

  @Override
  public void stopThread()
  {
  }

  @Override
  public void setFrameRate(int rate)
  {
  }

  @Override
  public int getMinWidth()
  {
    // Minimum and maximum are equal, so the width is fixed.
    return 512;
  }

  @Override
  public int getMaxWidth()
  {
    return 512;
  }

  @Override
  public int getAktWidth()
  {
    return getWidth();
  }

  @Override
  public int getMinHeight()
  {
    return 256;
  }

  /**
   * The controller sizes its window height from this value.
   */
  @Override
  public int getMaxHeight()
  {
    return 256;
  }

  @Override
  public int getAktHeight()
  {
    return getHeight();
  }
}
