/*
 * Checks the MemorySpace handler kinds on 64 KB spaces: unmapped, RAM, ROM, a file-backed EEPROM,
 * card registers, and saving a range to a file. RAM is read back as bytes, words and longs to show
 * big-endian order, and ROM takes patches but not writes. The EEPROM is reopened in a fresh
 * MemorySpace to show its bytes come back from its file under the user home. The IOE check puts
 * its two registers at 0x10000 - 208 = 0xFF30, just above RAM ending at 0xFEFF.
 */
package NKC.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import NKC.Controller;
import NKC.Emulation;
import NKC.hardware.IOE;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import m68k.MC68008;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The handler types that MemorySpace puts behind each address.
 */
class MemoryTypesTest {

    @Test
    void eachTypeReadsAndWritesByItsRule() {
        MemorySpace mem = new MemorySpace(64);
        mem.setRAM(0x1000, 0x1FFF);
        mem.setROM(0x2000, 0x2FFF);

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
    }

    @Test
    void anEepromKeepsItsBytesInItsFileForTheNextStart() throws IOException {
        Path file = Path.of(Controller.getUserHome(), "NKCEmu", "EEPROMS", "TEST.EEP");
        Files.createDirectories(file.getParent());
        // Deleting the file first makes the area start erased at 0xFF.
        Files.deleteIfExists(file);
        MemorySpace mem = new MemorySpace(64);
        mem.setEEPROM(0x3000, 0x30FF, "TEST.EEP");

        // It starts erased and takes writes; a long at the end keeps to the area.
        assertEquals(0xFF, mem.readByte(0x3000));
        mem.writeWord(0x3000, 0xBEEF);
        mem.writeByte(0x3002, 0x42);
        // The area ends at 0x30FF, so only 0x1234 fits and the file stays 256 bytes.
        mem.writeLong(0x30FE, 0x12345678);

        mem = new MemorySpace(64);
        mem.setEEPROM(0x3000, 0x30FF, "TEST.EEP");
        // 0x3003 was never written and still reads 0xFF.
        assertEquals(0xBEEF42FF, mem.readLong(0x3000));
        assertEquals(0x1234, mem.readWord(0x30FE));
        assertEquals(256, Files.size(file));
    }

    @Test
    void aCardsRegistersShowAsIoInTheMap() {
        MemorySpace mem = new MemorySpace(64);
        mem.setRAM(0, 0xFEFF);
        new Emulation(new MC68008(), mem, null, null).attachIOE(new IOE(null), -208);
        assertEquals(MemorySpace.MEMTYPE_IO, mem.getType(0xFF30));
        assertEquals(MemorySpace.MEMTYPE_IO, mem.getType(0xFF31));
        assertEquals(MemorySpace.MEMTYPE_NONE, mem.getType(0xFF32));
        assertEquals(MemorySpace.MEMTYPE_RAM, mem.getType(0xFEFF));
    }

    @Test
    void savingMemoryWhereNoFileCanBeWrittenFails(@TempDir Path dir) throws IOException {
        MemorySpace mem = new MemorySpace(64);
        mem.setRAM(0, 0xFFFF);
        mem.writeLong(0x100, 0x12345678);
        mem.saveMEM(0x100, 4, dir.resolve("MEM.BIN").toString());
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, Files.readAllBytes(dir.resolve("MEM.BIN")));

        // This folder does not exist under the temporary directory, so the file cannot be created.
        assertThrows(IOException.class, () -> mem.saveMEM(0x100, 4, dir.resolve("NOFOLDER/MEM.BIN").toString()));
    }
}
