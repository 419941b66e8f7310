/*
 * Models a device that is driven one bit at a time through a byte-wide port. Each byte written
 * through writeToVDIP is split into chip-select, reset, clock and serial-in bits. Each rising
 * clock edge while chip select is high advances a frame counter: the first counted edge is
 * ignored, the next two pick read or write mode and the data or status register, and the following
 * eight move one byte MSB first. rxBuffer queues the bytes a read frame hands out, and
 * readFromVDIP packs the latched pin levels, including the serial-out bit, back into a byte. Port
 * 1 is a plain register whose writes refresh the controller's display frame.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.util.LinkedList;

public class IOE_USB implements Hardware
{
  public static final int DEFAULT_ADDR = -192;

  private final Controller controller;
  private int baseaddr;

  private int in0;
  private int in1;
  private int out0;
  private int out1;

  public IOE_USB(Controller control)
  {
    controller = control;
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Hardware#setBaseAddr(int)
   */
  @Override
  public void setBaseAddr(int addr)
  {
    baseaddr = addr;
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Hardware#getBaseAddr()
   */
  @Override
  public int getBaseAddr()
  {
    return baseaddr;
  }

  /*
   * (non-Javadoc)
   *
   * @see NKC.Hardware#reset()
   */
  @Override
  public void reset()
  {
    // Only port 1 and the byte queues are cleared; the latched vdip_* pin levels and frame
    // counters keep their values until the next chip-select rising edge.
    out1 = 0x00;
    txBuffer.clear();
    rxBuffer.clear();

  }

  /**
   * Builds an 8-character string of the low byte, MSB first, one bit test per character: 0xB8
   * gives "10111000".
   */
  private String ByteToBinary(int val)
  {
    return "" + ((val & 0x80) == 0x80 ? "1"
        : "0") + ((val & 0x40) == 0x40 ? "1" : "0")
        + ((val & 0x20) == 0x20 ? "1" : "0") + ((val & 0x10) == 0x10 ? "1" : "0")
        + ((val & 0x08) == 0x08 ? "1" : "0") + ((val & 0x04) == 0x04 ? "1" : "0")
        + ((val & 0x02) == 0x02 ? "1" : "0") + ((val & 0x01) == 0x01 ? "1" : "0");
  }

  /**
   * Pin levels latched from the last port write, plus frame state: clkno counts rising clock edges
   * in the current frame and bitno is the next data bit, running from 7 down to 0.
   */
  int vdip_cs = 0;
  int vdip_clk = 0;
  int vdip_sdi = 0;
  int vdip_sdo = 0;
  int vdip_rw = 0;
  int vdip_add = 0;
  int bitno = 0;
  int clkno = 0;
  int vdip_recv = 0;
  int vdip_send = 0;

  private final int WRITE_MODE = 0;
  private final int READ_MODE = 1;
  private final int DATA_REG = 0;
  private final int STATUS_REG = 1;

  /**
   * rxBuffer holds the bytes still to be read from the data register, head first.
   */
  LinkedList<Byte> txBuffer = new LinkedList<>();
  LinkedList<Byte> rxBuffer = new LinkedList<>();

  /**
   * cnt grows on every port access, and trace output stops once it reaches max; some prints in
   * writeToVDIP test only cnt, so they still appear with debug false.
   */
  int cnt = 0;
  int max = 1000;
  boolean debug = true;

  public int readFromVDIP()
  {
    // Bit 7 is chip select, bit 2 clock, bit 1 serial in and bit 0 serial out, while 0x38 forces
    // bits 3 to 5 high and bit 6 stays 0; with cs=1 and sdo=1 the result is 0x80|0x38|0x01 = 0xB9.
    int data = (vdip_cs << 7) | (vdip_clk << 2) | (vdip_sdi << 1) | (vdip_sdo)
        | 0x38;

    if (debug && cnt < max)
    {
      System.out.printf("%3d: READ PORT  0x%02X BITS=%s   CS=%d CLK=%d SDI=%d SDO=%d\n",
          cnt,
          data,
          ByteToBinary(data),
          vdip_cs,
          vdip_clk,
          vdip_sdi,
          vdip_sdo);
    }
    cnt++;

    return data;
  }

  protected void writeToVDIP(int data)
  {
    // port bits: 7 = chip select, 6 = reset, 2 = clock, 1 = serial data in
    int cs = (data & 0x80) >> 7;
    int res = (data & 0x40) >> 6;
    int clk = (data & 0x04) >> 2;
    int sdi = (data & 0x02) >> 1;

    // Edges are measured against the previously latched levels, so they must be computed before
    // the three assignments below overwrite them.
    boolean clkRising = ((vdip_clk == 0) & (clk == 1));
    boolean csRising = ((vdip_cs == 0) & (cs == 1));
    boolean csFalling = ((vdip_cs == 1) & (cs == 0));

    vdip_cs = cs;
    vdip_clk = clk;
    vdip_sdi = sdi;

    // A set reset bit overrides everything else: both queues are emptied, the ready text is queued
    // for data reads, and clock and chip-select handling is skipped. The new pin levels are
    // already latched, so later edges are measured against them.
    if (res == 1)
    {
      txBuffer.clear();
      rxBuffer.clear();
      addToRxBuffer("VDIP1 READY\r>\r".getBytes());
      cnt++;
      if (debug && cnt < max)
      {
        System.out.printf("%3d: RESET ausgelöst\n", cnt);
      }
      return;
    }

    // A rising chip select starts a new frame, with bitno at 7 so data moves MSB first and the
    // transfer accumulators cleared.
    if (csRising)
    {
      clkno = 0;
      bitno = 7;
      vdip_rw = 0;
      vdip_add = 0;
      vdip_sdo = 0;
      vdip_recv = 0;
      vdip_send = 0;
    }

    // Only rising clock edges count, and only while chip select is high; the edge with clkno 0 is
    // a lead-in and carries no bit.
    if ((cs == 1) & clkRising)
    {
      switch (clkno)
      {
      case 0:
        break;
      case 1:
        vdip_rw = sdi;
        // The byte to send is fixed at this edge and stays the same for the whole frame; it leaves
        // the queue only after its bit 0 has gone out.
        if (vdip_rw == READ_MODE)
          vdip_send = peekRxByte();
        if (debug && cnt < max)
          System.out.printf("%3d: %s \n", cnt, (vdip_rw == READ_MODE ? "READ-Mode" : "WRITE-Mode"));
        break;
      case 2:
        vdip_add = sdi;
        if (debug && cnt < max)
          System.out.printf("%3d: %s \n", cnt, (vdip_add == DATA_REG ? "DATEN-Register" : "STATUS-Register"));
        break;
      case 3: // 8-bit data transfer
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        if (vdip_rw == WRITE_MODE)
        {
          // Written bits are ORed in MSB first: the sequence 1,0,1,0,0,0,0,1 at bitno 7 down to 0
          // gives 0xA1.
          vdip_recv |= (sdi << bitno);
          if (debug && cnt < max)
            System.out.printf("%3d: WRITE BIT %d Value %d\n", cnt, bitno, sdi);
        }
        else
        {
          if (vdip_add == DATA_REG)
          {
            // The output bit is taken from the fixed byte: for 0x56 at bitno 6, (0x56 >> 6) & 1 =
            // 1.
            vdip_sdo = (vdip_send >> bitno) & 0x01;
            // The byte is consumed only at bit 0. A frame that ends early leaves it queued, so the
            // next read frame sends it again.
            if (bitno == 0)
              rxBuffer.pollFirst();
            // Values below 32 are printed as a space so the trace shows no control characters.
            char ch = vdip_send>=32? (char)vdip_send: ' ';
            if(debug && (bitno == 0) && cnt < max)
              System.out.printf("%3d: READ DATA BIT %d Value %d (0x%02X %c)\n", cnt, bitno, vdip_sdo, vdip_send, ch);
          }
          else
          {
            // In a status read only bit 1 carries information: it is 1 when rxBuffer is empty and
            // 0 when bytes are waiting. Every other status bit reads 0.
            vdip_sdo = bitno == 1 ? (rxBuffer.isEmpty() ? 1 : 0) : 0;
            if (debug && cnt < max)
              System.out.printf("%3d: READ STATUS BIT %d Value %d\n", cnt, bitno, vdip_sdo);
          }
        }
        // After the eighth data bit bitno is -1 and the next edge has clkno 11.
        bitno--;
        break;
      case 11:
        // The eleventh edge leaves vdip_sdo at 0 in both modes.
        if (vdip_rw == READ_MODE)
          vdip_sdo = 0;
        else
          vdip_sdo = 0;
        if (debug && cnt < max)
          System.out.printf("%3d: STATUS \n", cnt);
        break;
      // Any edge after the eleventh only prints an error, while clkno keeps counting until chip
      // select rises again.
      default:
        if (cnt < max)
          System.out.printf("%3d: ERROR, zu viele Bits \n", cnt);
      }
      clkno++;
    }

    // A falling chip select only prints a summary of the frame: the sent byte for reads, the
    // assembled byte for writes, and the remaining queue length.
    if (csFalling)
    {
      if (cnt < max)
      {
        int value = vdip_rw == READ_MODE ? vdip_send : vdip_recv;
        char ch = value>=32? (char)value: ' ';
        System.out.printf("%3d: %s %s 0x%02X %c - %d \n",
            cnt,
            (vdip_rw == READ_MODE ? "READ" : "WRITE"),
            (vdip_add == DATA_REG ? "DATA" : "STATUS"),
            value,
            ch,
            rxBuffer.size());
      }
      if (debug && cnt < max)
        System.out.println();
    }
    cnt++;
  }

  void addToRxBuffer(byte[] data)
  {
    for (byte b : data)
      rxBuffer.add(b);
  }

  /**
   * An empty queue yields 0, so a read frame then sends 0x00 and its bit-0 poll removes nothing.
   */
  byte peekRxByte()
  {
    return rxBuffer.isEmpty() ? 0 : rxBuffer.peekFirst();
  }

  /**
   * Port 0's output is not stored. It is a live pin read, so each call also advances cnt.
   */
  protected int getOut0()
  {
    return readFromVDIP();
  }

  protected void setIn0(int value)
  {
    in0 = value;
  }

  /**
   * The display is refreshed only when the controller has a frame attached.
   */
  protected void setOut1(int data)
  {
    out1 = data;
    if (controller.IOE_USB_Frame != null)
      controller.IOE_USB_Frame.updateDisplay();
  }

  protected int getOut1()
  {
    return out1;
  }

  protected void setIn1(int value)
  {
    this.in1 = value;
  }

  protected int getIn1()
  {
    return in1;
  }
}
