/*
 * Renders a live HTML view of the GDP-64K registers. updateDisplay reads the shared static array
 * GDP64K.regs, decodes the position words and the CTRL1/CTRL2 bits, and shows in red each listed
 * register whose value differs from the snapshot in backup. The snapshot is filled through the
 * attached chip's register read methods, once at construction with a chip and again at the end of
 * every updateDisplay, so a highlight means the value changed since the previous refresh. A
 * GDP64K_Frame_Thread, built with the current framerate, is started and stopped through
 * startThread and stopThread.
 */
package NKC.hardware;

import NKC.Frame;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextPane;

final public class GDP64K_Frame extends JPanel implements Frame
   {
   protected GDP64K gdp;
   protected GDP64K_Frame_Thread thread;
   protected int framerate = 25;
   private final StringBuilder buffer = new StringBuilder();
   private final String highlightStartTag = "<font color=red>";
   private final String highlightEndTag = "</font>";
   private final String newlineTag = "<br>";
   /**
    * Snapshot of registers 0 to 15 from the last refresh; saveRegs fills only the first 16 of the
    * 17 slots. The slots stay zero until the first saveRegs.
    */
   private int[] backup;
   private final JTextPane gdpDisplay = new JTextPane();


   public GDP64K_Frame()
      {
      super();
      gdpDisplay.setEditable(false);
      gdpDisplay.setFocusable(false);
      gdpDisplay.setFont(new Font("Andale Mono", Font.PLAIN, 12));
      gdpDisplay.setContentType("text/html");
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      add(Box.createRigidArea(new Dimension(0,2)));
      add(gdpDisplay);
      backup = new int[17];
      // The thread is built with the framerate current at this point; a rate passed to a
      // constructor builds it anew, a rate set later only reaches a thread created by startThread
      // after stopThread.
      thread = new GDP64K_Frame_Thread(GDP64K_Frame.this, framerate);
      }


   /**
    * Takes the first snapshot right away, so the first updateDisplay marks only registers that
    * differ from the values read here.
    */
   public GDP64K_Frame(GDP64K gdp)
      {
      this();
      this.gdp = gdp;
      saveRegs();
      }


   public GDP64K_Frame(GDP64K gdp, int framerate)
      {
      this();
      this.gdp = gdp;
      saveRegs();
      this.framerate = framerate;
      thread = new GDP64K_Frame_Thread(GDP64K_Frame.this, framerate);
      }


   /**
    * Needs gdp to be set. It reads through the chip's per-register accessors, while updateDisplay
    * compares against the static GDP64K.regs array.
    */
   private void saveRegs()
      {
      backup[0] = gdp.readGDP64Reg0();
      backup[1] = gdp.readGDP64Reg1();
      backup[2] = gdp.readGDP64Reg2();
      backup[3] = gdp.readGDP64Reg3();
      backup[4] = gdp.readGDP64Reg4();
      backup[5] = gdp.readGDP64Reg5();
      backup[6] = gdp.readGDP64Reg6();
      backup[7] = gdp.readGDP64Reg7();
      backup[8] = gdp.readGDP64Reg8();
      backup[9] = gdp.readGDP64Reg9();
      backup[10] = gdp.readGDP64RegA();
      backup[11] = gdp.readGDP64RegB();
      backup[12] = gdp.readGDP64RegC();
      backup[13] = gdp.readGDP64RegD();
      backup[14] = gdp.readGDP64RegE();
      backup[15] = gdp.readGDP64RegF();
      }


   /**
    * Only stores the chip and redraws without taking a snapshot, so this first redraw compares
    * against whatever backup already holds (all zeros after the no-argument constructor).
    */
   public void attachGDP(GDP64K gdp)
      {
      this.gdp = gdp;
      updateDisplay();
      }


   @Override
   public void setFrameRate(int framerate)
      {
      this.framerate = framerate;
      }


   @Override
   public void startThread()
      {
      // A Thread can be started only once, so a new one is created only after stopThread has
      // cleared the field. A second startThread without stopThread makes Thread.start throw
      // IllegalThreadStateException.
      if(thread == null) thread = new GDP64K_Frame_Thread(GDP64K_Frame.this, framerate);
      thread.start();
      }


   @Override
   public void stopThread()
      {
      if(thread != null)
         {
         thread.interrupt();
         // Waits until the thread has fully finished before dropping the reference, so a later
         // startThread cannot overlap the old refresh thread.
         while(true)
            {
            if(thread.getState() == Thread.State.TERMINATED) break;
            }
         thread = null;
         }
      }


   /**
    * Needs gdp attached, because it reads the page numbers and the HS mode from it and ends with
    * saveRegs.
    */
   @Override
   public void updateDisplay()
      {
      // XPOS
      int xpos = (GDP64K.regs[8] & 0xFF) * 256 + (GDP64K.regs[9] & 0xFF);

      // YPOS
      int ypos = (GDP64K.regs[10] & 0xFF) * 256 + (GDP64K.regs[11] & 0xFF);

      // CTRL1 PenUp/PenDown
      String pe = "PEN/ERASER = " + ((GDP64K.regs[1] & 0x01) == 0x01 ? "UP" : "DOWN");

      // CTRL1 PenMode
      String pm = "PEN MODE &nbsp;&nbsp;= " + ((GDP64K.regs[1] & 0x02) == 0x02 ? "PEN" : "ERASER");

      // CTRL1 WriteMode
      String wm = "WRITE MODE = " + ((GDP64K.regs[1] & 0x04) == 0x04 ? "SPEED" : "NORMAL");

      // CTRL1 WriteRange
      String wa = "WRITE AREA = " + ((GDP64K.regs[1] & 0x08) == 0x08 ? "512x256" : "4096x4096");

      // CTRL2 Line mode
      String lm = "LINE MODE &nbsp;= ";
      // Only the two line type bits are matched; the orientation bits above them are left out.
      int lmb = GDP64K.regs[2] & 0x03;
      switch(lmb)
         {
         case 0:
            lm += "CONTINUOUS";
            break;
         case 1:
            lm += "DOTTED";
            break;
         case 2:
            lm += "DASHED";
            break;
         case 3:
            lm += "DASH-DOTTED";
            break;
         }

      // Pages
      int wp = gdp.getWritePage();
      int rp = gdp.getReadPage();

      // Daten aktualisieren
      buffer.delete(0, buffer.length());
      // The text after each hex value is a second column filled in order with pe, pm, wm, wa and
      // lm. These decode CTRL1/CTRL2 bits and do not describe the register on the same row. Only
      // registers 0 to 3, 5, 7 and 8 to 11 get a row.
      buffer.append("<html>");
      // Masking with 0xFF and %02x gives exactly two hex digits, e.g. 10 prints as 0a. The red
      // font wraps only the value.
      buffer.append("STATUS = ").append(backup[0] != GDP64K.regs[0] ? highlightStartTag : "").append(String.format("%02x", (GDP64K.regs[0] & 0xFF))).
            append(backup[0] != GDP64K.regs[0] ? highlightEndTag : "").append("&nbsp; ").append(pe).append(newlineTag);
      buffer.append("CTRL1 &nbsp;= ").append(backup[1] != GDP64K.regs[1] ? highlightStartTag : "").append(String.format("%02x", (GDP64K.regs[1] & 0xFF))).
            append(backup[1] != GDP64K.regs[1] ? highlightEndTag : "").append("&nbsp; ").append(pm).append(newlineTag);
      buffer.append("CTRL2 &nbsp;= ").append(backup[2] != GDP64K.regs[2] ? highlightStartTag : "").append(String.format("%02x", (GDP64K.regs[2] & 0xFF))).
            append(backup[2] != GDP64K.regs[2] ? highlightEndTag : "").append("&nbsp; ").append(wm).append(newlineTag);
      buffer.append("CSIZE &nbsp;= ").append(backup[3] != GDP64K.regs[3] ? highlightStartTag : "").append(String.format("%02x", (GDP64K.regs[3] & 0xFF))).
            append(backup[3] != GDP64K.regs[3] ? highlightEndTag : "").append("&nbsp; ").append(wa).append(newlineTag);
      buffer.append("DELTAX = ").append(backup[5] != GDP64K.regs[5] ? highlightStartTag : "").append(String.format("%02x", (GDP64K.regs[5] & 0xFF))).
            append(backup[5] != GDP64K.regs[5] ? highlightEndTag : "").append("&nbsp; ").append(lm).append(newlineTag);
      buffer.append("DELTAY = ").append(backup[7] != GDP64K.regs[7] ? highlightStartTag : "").append(String.format("%02x", (GDP64K.regs[7] & 0xFF))).
            append(backup[7] != GDP64K.regs[7] ? highlightEndTag : "").append(newlineTag);
      // %03d pads to at least three digits, so 42 shows as 042 while 4095 keeps all four.
      buffer.append("X MSB &nbsp;= ").append(backup[8] != GDP64K.regs[8] ? highlightStartTag : "").append(String.format("%02x", (GDP64K.regs[8] & 0xFF))).
            append(backup[8] != GDP64K.regs[8] ? highlightEndTag : "").append("&nbsp; XPOS = ").append(String.format("%03d", xpos));
      // Nur im HS anzeigen
      if(gdp.getHSMode()) buffer.append("&nbsp; RMW = ").append(GDP64K.rmw == 1 ? "ON" : "OFF");
      buffer.append(newlineTag);
      buffer.append("X LSB &nbsp;= ").append(backup[9] != GDP64K.regs[9] ? highlightStartTag : "").append(String.format("%02x", (GDP64K.regs[9] & 0xFF))).
            append(backup[9] != GDP64K.regs[9] ? highlightEndTag : "").append("&nbsp; YPOS = ").append(String.format("%03d", ypos));
      // Nur im HS anzeigen
      if(gdp.getHSMode())
         buffer.append("&nbsp; SCROLL = ").append(String.format("%03d", GDP64K.scroll));
      buffer.append(newlineTag);
      buffer.append("Y MSB &nbsp;= ").append(backup[10] != GDP64K.regs[10] ? highlightStartTag : "").append(String.format("%02x", (GDP64K.regs[10] & 0xFF))).
            append(backup[10] != GDP64K.regs[10] ? highlightEndTag : "").append(newlineTag);
      buffer.append("Y LSB &nbsp;= ").append(backup[11] != GDP64K.regs[11] ? highlightStartTag : "").append(String.format("%02x", (GDP64K.regs[11] & 0xFF))).
            append(backup[11] != GDP64K.regs[11] ? highlightEndTag : "").append(String.format("&nbsp; WRITEPAGE %d &nbsp;READPAGE %d", wp, rp));
      buffer.append("</html>");

      // Taken after the text is built, so the next refresh highlights only changes made since this
      // one.
      saveRegs();

      // Upper-casing the whole string also turns hex digits like 0a into 0A and upper-cases the
      // tags, which HTML treats case-insensitively.
      gdpDisplay.setText(buffer.toString().toUpperCase());
      }


   /**
    * Minimum and maximum are both fixed at 512 by 256, while getAktWidth and getAktHeight report
    * the panel's current laid-out size.
    */
   @Override
   public int getMinWidth()
      {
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
