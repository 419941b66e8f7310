package NKC.hardware;

import NKC.Cpu;
import NKC.Frame;

import com.codingrodent.microprocessor.Z80.CPUConstants.RegisterNames;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import z80.Z80A;

/**
 * Register panel for a Z80: the register pairs, their alternates, IX, IY, SP, PC, I, R and the
 * flags of F, each red when it differs from the snapshot of the previous refresh.
 */
final public class Z80_Frame extends JPanel implements Frame
   {
   protected Z80A cpu;
   protected Z80_Frame_Thread thread;
   protected int framerate = 25;
   private final StringBuilder buffer = new StringBuilder();
   private final String highlightStartTag = "<font color=red>";
   private final String highlightEndTag = "</font>";
   private final String newlineTag = "<br>";
   /**
    * Flag names of F from bit 7 down to bit 0; the two undocumented bits are not shown.
    */
   private final String[] flagNames = { "S", "Z", "", "H", "", "P", "N", "C" };
   private final RegisterNames[] names = RegisterNames.values();
   /**
    * Register values now and at the last refresh, indexed by RegisterNames ordinal.
    */
   private final int[] regs = new int[names.length];
   private final int[] backup = new int[names.length];
   private final JTextPane z80Display = new JTextPane();


   public Z80_Frame()
      {
      super();
      z80Display.setEditable(false);
      z80Display.setFocusable(false);
      z80Display.setContentType("text/html");
      // Without this the HTML text ignores the font, and the columns do not line up.
      z80Display.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
      z80Display.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      add(Box.createRigidArea(new Dimension(0,2)));
      add(z80Display);
      thread = new Z80_Frame_Thread(Z80_Frame.this, framerate);
      }


   /**
    * Takes the first snapshot, so the first refresh shows nothing red.
    */
   public void attachCPU(Cpu cpu)
      {
      this.cpu = (Z80A) cpu;
      readRegs(backup);
      }


   private void readRegs(int[] values)
      {
      for(RegisterNames name : names) values[name.ordinal()] = cpu.getRegisterValue(name);
      }


   @Override
   public void setFrameRate(int framerate)
      {
      this.framerate = framerate;
      }


   @Override
   public void startThread()
      {
      if(thread == null) thread = new Z80_Frame_Thread(Z80_Frame.this, framerate);
      thread.start();
      }


   @Override
   public void stopThread()
      {
      if(thread != null)
         {
         thread.interrupt();
         try
            {
            thread.join();
            }
         catch(InterruptedException ex)
            {
            Thread.currentThread().interrupt();
            }
         thread = null;
         }
      }


   private void appendReg(String label, int value, int old, String format)
      {
      buffer.append(label).append(" = ").append(value != old ? highlightStartTag : "").append(String.format(format, value)).
            append(value != old ? highlightEndTag : "");
      }


   private void appendReg(String label, RegisterNames name, String format)
      {
      appendReg(label, regs[name.ordinal()], backup[name.ordinal()], format);
      }


   private int pair(int[] values, RegisterNames high, RegisterNames low)
      {
      return (values[high.ordinal()] << 8) | values[low.ordinal()];
      }


   /**
    * Rebuilds the HTML and then takes a new snapshot, so a value is red for the one refresh after
    * it changed. Needs a CPU attached.
    */
   @Override
   public void updateDisplay()
      {
      readRegs(regs);
      String gap = "&nbsp;&nbsp;&nbsp;";

      buffer.delete(0, buffer.length());
      buffer.append("<html>");
      appendReg("AF&nbsp;", pair(regs, RegisterNames.A, RegisterNames.F), pair(backup, RegisterNames.A, RegisterNames.F), "%04X");
      buffer.append(gap);
      appendReg("AF'", pair(regs, RegisterNames.A_ALT, RegisterNames.F_ALT), pair(backup, RegisterNames.A_ALT, RegisterNames.F_ALT), "%04X");
      buffer.append(newlineTag);
      appendReg("BC&nbsp;", RegisterNames.BC, "%04X");
      buffer.append(gap);
      appendReg("BC'", RegisterNames.BC_ALT, "%04X");
      buffer.append(newlineTag);
      appendReg("DE&nbsp;", RegisterNames.DE, "%04X");
      buffer.append(gap);
      appendReg("DE'", RegisterNames.DE_ALT, "%04X");
      buffer.append(newlineTag);
      appendReg("HL&nbsp;", RegisterNames.HL, "%04X");
      buffer.append(gap);
      appendReg("HL'", RegisterNames.HL_ALT, "%04X");
      buffer.append(newlineTag);
      appendReg("IX&nbsp;", RegisterNames.IX, "%04X");
      buffer.append(gap);
      appendReg("IY&nbsp;", RegisterNames.IY, "%04X");
      buffer.append(newlineTag);
      appendReg("SP&nbsp;", RegisterNames.SP, "%04X");
      buffer.append(gap);
      appendReg("PC&nbsp;", RegisterNames.PC, "%04X");
      buffer.append(newlineTag);
      appendReg("I&nbsp;&nbsp;", RegisterNames.I, "%02X");
      buffer.append(gap).append("&nbsp;&nbsp;");
      appendReg("R&nbsp;&nbsp;", RegisterNames.R, "%02X");
      buffer.append(newlineTag);

      // Each flag as name=bit, for example Z=1.
      buffer.append("FLAGS");
      int f = regs[RegisterNames.F.ordinal()];
      int old = backup[RegisterNames.F.ordinal()];
      for(int bit = 7; bit >= 0; bit--)
         {
         if(flagNames[7 - bit].isEmpty()) continue;
         boolean changed = ((f ^ old) >> bit & 1) != 0;
         buffer.append("&nbsp;").append(changed ? highlightStartTag : "").append(flagNames[7 - bit]).append("=").append(f >> bit & 1).
               append(changed ? highlightEndTag : "");
         }
      buffer.append("</html>");

      // The snapshot must follow the comparisons above, otherwise nothing would ever show as
      // changed.
      System.arraycopy(regs, 0, backup, 0, regs.length);

      z80Display.setText(buffer.toString());
      }


   @Override
   public int getMinWidth()
      {
      // Fixed 270 x 155 size in both directions.
      return 270;
      }


   @Override
   public int getMaxWidth()
      {
      return 270;
      }


   @Override
   public int getAktWidth()
      {
      return getWidth();
      }


   @Override
   public int getMinHeight()
      {
      return 155;
      }


   @Override
   public int getMaxHeight()
      {
      return 155;
      }


   @Override
   public int getAktHeight()
      {
      return getHeight();
      }
   }
