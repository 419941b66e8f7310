package NKC;

/**
 * A card of the machine, placed at a base address.
 */
public interface Hardware {

    void setBaseAddr(int addr);

    int getBaseAddr();

    void reset();
}
