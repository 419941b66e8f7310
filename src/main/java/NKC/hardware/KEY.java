package NKC.hardware;

import NKC.Hardware;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keyboard card: host keys wait in a queue until the program reads them, and a DIL switch byte
 * tells the program its settings.
 */
public class KEY implements Hardware {

    private int baseaddr;

    /**
     * The Swing thread stores keys and the CPU thread reads them, so the queue must be safe for
     * both.
     */
    private final ConcurrentLinkedQueue<Integer> keys = new ConcurrentLinkedQueue<>();

    /**
     * DIL switches, 0xE7 unless KEYSWITCH sets them
     */
    private int dilSwitch = 0xE7;

    /**
     * Queue a key for the program
     * @param key character code
     */
    public void storeNewKey(int key) {
        keys.add(key);
    }

    public void setSwitch(int value) {
        dilSwitch = value & 0xFF;
    }

    /**
     * Data register
     * @return the oldest queued key with bit 7 clear, or 0x80 when the queue is empty
     */
    public int readKey() {
        Integer key = keys.peek();
        return key == null ? 0x80 : key & 0x7F;
    }

    /**
     * DIL switch register; reading it drops the oldest queued key, as the card's strobe reset does
     * @return the switch byte
     */
    public int readSwitch() {
        keys.poll();
        return dilSwitch;
    }

    @Override
    public void setBaseAddr(int addr) {
        baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    /**
     * device reset: forgets the queued keys
     */
    @Override
    public void reset() {
        keys.clear();
    }
}
