/*
 * Connects the pin-level device model to the emulated address space as two byte-wide ports.
 * register masks the base address and installs one handler at base and another at base+1 in the
 * shared handlers table. The first port's reads return the packed pin levels from readFromVDIP and
 * its writes go to writeToVDIP. The second port reads in1 and writes out1.
 */
package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

public class IOE_USB_Driver implements MemoryHandler
{
  /**
   * Address-indexed handler table supplied by the caller; register writes two entries into it.
   */
  protected final Address handlers[];
  protected int baseAddress;
  protected IOE_USB ioeusb;

  public IOE_USB_Driver(IOE_USB ioeusb, Address[] hnd)
  {
    this.handlers = hnd;
    this.ioeusb = ioeusb;
  }

  @Override
  public void register(int base)
  {
    baseAddress = base & MemorySpace.getAddrMask();

    int addr;

    addr = baseAddress;
    // Word and long reads return 0 and their writes are dropped, so only byte accesses reach the
    // device; the addr argument is not used.
    Address hw = new Address()
    {

      @Override
      public int getByte(int addr)
      {
        return ioeusb.readFromVDIP();
      }

      @Override
      public int getWord(int addr)
      {
        return 0;
      }

      @Override
      public int getLong(int addr)
      {
        return 0;
      }

      @Override
      public void setByte(int addr, int value)
      {
        ioeusb.writeToVDIP(value);
      }

      @Override
      public void setWord(int addr, int value)
      {
      }

      @Override
      public void setLong(int addr, int value)
      {
      }
    };
    handlers[addr] = hw;

    addr++;
    // Second port: reads return the input switches held in in1, and writes set out1, which also
    // refreshes the display.
    hw = new Address()
    {

      @Override
      public int getByte(int addr)
      {
        return ioeusb.getIn1();
      }

      @Override
      public int getWord(int addr)
      {
        return 0;
      }

      @Override
      public int getLong(int addr)
      {
        return 0;
      }

      @Override
      public void setByte(int addr, int value)
      {
        ioeusb.setOut1(value);
      }

      @Override
      public void setWord(int addr, int value)
      {
      }

      @Override
      public void setLong(int addr, int value)
      {
      }
    };

    handlers[addr] = hw;
  }

  @Override
  public String toString()
  {
    return "IOE-USB";
  }
}
