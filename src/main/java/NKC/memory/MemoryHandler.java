package NKC.memory;

/**
 * Puts its Address handlers into a handler table.
 */
public interface MemoryHandler {

    void register(int addr);
}
