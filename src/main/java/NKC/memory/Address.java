package NKC.memory;

/**
 * The handler of one address: memory cell or card register.
 */
public interface Address {

    int getByte(int addr);

    int getWord(int addr);

    int getLong(int addr);

    void setByte(int addr, int value);

    void setWord(int addr, int value);

    void setLong(int addr, int value);
}
