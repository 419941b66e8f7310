/*
 * Attaches a KEY card at offset -152 of a 1 MB MemorySpace, with data at 0xFFF68 and the DIL byte
 * at 0xFFF69, and checks the key queue through them. An empty queue reads 0x80, reading data keeps
 * the front key, reading DIL drops it, and reset empties the queue.
 */
package NKC.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.Emulation;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import m68k.MC68008;

import org.junit.jupiter.api.Test;

class KEYTest {

    // -152 in a 1 MB memory space
    private static final int DATA = 0xFFF68, DIL = 0xFFF69;

    @Test
    void programReadsQueuedKeysAndTheDilByteDropsThem() {
        KEY key = new KEY();
        MemorySpace mem = new MemorySpace(1024);
        new Emulation(new MC68008(), mem, new InOutHandler(0x100), null).attachKEY(key, -152);

        assertEquals(0x80, mem.readByte(DATA));
        key.storeNewKey('A');
        key.storeNewKey(0xE2);
        // reading the data register keeps the key
        assertEquals('A', mem.readByte(DATA));
        assertEquals('A', mem.readByte(DATA));
        assertEquals(0xE7, mem.readByte(DIL));
        // The queued 0xE2 reads back as 0x62, with bit 7 clear.
        assertEquals(0x62, mem.readByte(DATA));
        key.setSwitch(0x12);
        assertEquals(0x12, mem.readByte(DIL));
        assertEquals(0x80, mem.readByte(DATA));

        key.storeNewKey('X');
        key.reset();
        assertEquals(0x80, mem.readByte(DATA));
    }
}
