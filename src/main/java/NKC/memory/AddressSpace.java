/*
 * Declares what a CPU needs from memory: sized reads and writes, a second internal set of the same
 * six accessors, reset, the size and bounds of the range, and text labels attached to addresses.
 */
package NKC.memory;

/**
 * The memory a CPU reads and writes.
 */
public interface AddressSpace {

    int readByte(int addr);

    int readWord(int addr);

    int readLong(int addr);

    void writeByte(int addr, int value);

    void writeWord(int addr, int value);

    void writeLong(int addr, int value);

    int internalReadByte(int addr);

    int internalReadWord(int addr);

    int internalReadLong(int addr);

    void internalWriteByte(int addr, int value);

    void internalWriteWord(int addr, int value);

    void internalWriteLong(int addr, int value);

    void reset();

    int size();

    int getStartAddress();

    int getEndAddress();

    void addLabel(int addr, String label);

    String getLabel(int addr);
}
