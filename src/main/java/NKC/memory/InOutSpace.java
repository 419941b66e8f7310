package NKC.memory;

/**
 * The port space of a CPU with ports.
 */
public interface InOutSpace {

    int inPort(int port);

    void outPort(int port, int value);

    void setIO(int startaddr, MemoryHandler driver);

    void reset();

    int getStartAddress();

    int getEndAddress();

    int size();

    int getMask();
}
