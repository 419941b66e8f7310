package NKC.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The handler types that MemorySpace puts behind each address.
 */
class MemoryTypesTest {

    @Test
    void eachTypeReadsAndWritesByItsRule() {
        MemorySpace mem = new MemorySpace(64);
        mem.setRAM(0x1000, 0x1FFF);
        mem.setROM(0x2000, 0x2FFF);
        mem.setEEPROM(0x3000, 0x30FF, "TEST.EEP");

        // Unmapped addresses read all ones and keep nothing.
        mem.writeLong(0x8000, 0);
        assertEquals(0xFF, mem.readByte(0x8000));
        assertEquals(0xFFFF, mem.readWord(0x8000));
        assertEquals(0xFFFFFFFF, mem.readLong(0x8000));

        // RAM is big-endian.
        mem.writeLong(0x1000, 0x12345678);
        assertEquals(0x12, mem.readByte(0x1000));
        assertEquals(0x5678, mem.readWord(0x1002));
        mem.writeByte(0x1001, 0xAB);
        assertEquals(0x12AB5678, mem.readLong(0x1000));

        // ROM ignores writes, but patches reach it.
        mem.patchWord(0x2000, 0x4E71);
        mem.writeWord(0x2000, 0x1234);
        assertEquals(0x4E71, mem.readWord(0x2000));

        // An EEPROM starts erased and takes writes.
        assertEquals(0xFF, mem.readByte(0x3000));
        mem.writeWord(0x3000, 0xBEEF);
        assertEquals(0xBEEF, mem.readWord(0x3000));
    }
}
