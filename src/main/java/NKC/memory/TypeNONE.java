package NKC.memory;

/**
 * An address without memory: reads all ones, ignores writes.
 */
public class TypeNONE implements MemoryHandler, Address {

    /** Every empty address shares one handler, so a large memory starts quickly. */
    private static final TypeNONE EMPTY = new TypeNONE(null);

    private final Address[] handlers;

    public TypeNONE(Address[] handlers) {
        this.handlers = handlers;
    }

    @Override public void register(int addr) { handlers[addr] = EMPTY; }

    @Override public int getByte(int addr) { return 0xff; }
    @Override public int getWord(int addr) { return 0xffff; }
    @Override public int getLong(int addr) { return 0xffffffff; }
    @Override public void setByte(int addr, int value) { }
    @Override public void setWord(int addr, int value) { }
    @Override public void setLong(int addr, int value) { }
}
