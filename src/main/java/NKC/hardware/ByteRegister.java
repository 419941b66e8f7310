package NKC.hardware;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import NKC.memory.Address;

/**
 * A card register that only byte accesses reach: word and long reads give 0, and their writes
 * are dropped.
 */
class ByteRegister implements Address {

    /** For registers without a read or a write side. */
    static final IntSupplier NO_READ = () -> 0;
    static final IntConsumer NO_WRITE = value -> { };

    private final IntSupplier read;
    private final IntConsumer write;

    ByteRegister(IntSupplier read, IntConsumer write) {
        this.read = read;
        this.write = write;
    }

    @Override public int getByte(int address) { return read.getAsInt(); }
    @Override public int getWord(int address) { return 0; }
    @Override public int getLong(int address) { return 0; }
    @Override public void setByte(int address, int value) { write.accept(value); }
    @Override public void setWord(int address, int value) { }
    @Override public void setLong(int address, int value) { }
}
