/*
 * Serves RAM addresses from a ByteBuffer shared through the handler table: register places this
 * object in one table slot, and every access uses the absolute address as the buffer index, so
 * buffer index and address coincide.
 */
package NKC.memory;

import java.nio.ByteBuffer;

/**
 * A RAM address: reads and writes the buffer, words and longs big-endian.
 */
public class TypeRAM implements MemoryHandler, Address {

    protected final Address[] handlers;
    protected final ByteBuffer buffer;

    public TypeRAM(Address[] handlers, ByteBuffer buffer) {
        this.handlers = handlers;
        this.buffer = buffer;
    }

    @Override public void register(int addr) { handlers[addr] = this; }

    /**
     * Byte and word reads are masked to unsigned; a long comes back as the raw int.
     */
    @Override public int getByte(int addr) { return buffer.get(addr) & 0xff; }
    @Override public int getWord(int addr) { return buffer.getShort(addr) & 0xffff; }
    @Override public int getLong(int addr) { return buffer.getInt(addr); }
    @Override public void setByte(int addr, int value) { buffer.put(addr, (byte) value); }
    @Override public void setWord(int addr, int value) { buffer.putShort(addr, (short) value); }
    @Override public void setLong(int addr, int value) { buffer.putInt(addr, value); }
}
