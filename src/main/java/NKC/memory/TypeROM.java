package NKC.memory;

import java.nio.ByteBuffer;

/**
 * A ROM address: reads the buffer, ignores writes.
 */
public class TypeROM extends TypeRAM {

    public TypeROM(Address[] handlers, ByteBuffer buffer) {
        super(handlers, buffer);
    }

    @Override public void setByte(int addr, int value) { }
    @Override public void setWord(int addr, int value) { }
    @Override public void setLong(int addr, int value) { }
}
