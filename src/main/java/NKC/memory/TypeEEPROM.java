package NKC.memory;

import java.nio.ByteBuffer;

/**
 * An EEPROM address: reads and writes like RAM, and every write goes on into the area's file.
 */
public class TypeEEPROM extends TypeRAM {

    /** The area's file, mapped by MemorySpace.setEEPROM, and the address of its first byte. */
    private ByteBuffer file;
    private int start;

    public TypeEEPROM(Address[] handlers, ByteBuffer buffer) {
        super(handlers, buffer);
    }

    void setFile(ByteBuffer file, int start) {
        this.file = file;
        this.start = start;
    }

    @Override public void setByte(int addr, int value) { super.setByte(addr, value); save(addr, 1); }
    @Override public void setWord(int addr, int value) { super.setWord(addr, value); save(addr, 2); }
    @Override public void setLong(int addr, int value) { super.setLong(addr, value); save(addr, 4); }

    /** Copies the bytes written to the file, as far as the area goes. */
    private void save(int addr, int count) {
        for (int i = addr; file != null && i < addr + count && i - start < file.limit(); i++)
            file.put(i - start, buffer.get(i));
    }
}
