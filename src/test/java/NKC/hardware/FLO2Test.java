/*
 * Writes an 819200-byte random image to the DISKS folder under the user home and loads it into
 * drive 0 of a FLO2 card at −64 in a 1 MB memory space. The tests drive the controller's
 * registers: select, seek, step and restore, read and write sector, write track and read multiple.
 * They check the status bits after each. Sector data sits at ((track × 2 + side) × 5 + sector − 1)
 * × 1024 in the image, and sectors count from 1.
 */
package NKC.hardware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.Controller;
import NKC.Emulation;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import m68k.MC68008;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FLO2Test {

    // -64 in a 1 MB memory space
    private static final int STATUS = 0xFFFC0, TRACK = 0xFFFC1, SECTOR = 0xFFFC2, DATA = 0xFFFC3, SELECT = 0xFFFC4;
    /**
     * Status register bits as the tests read them.
     */
    private static final int BUSY = 1, DRQ = 2, TRACK0 = 4, RNF = 16, NOT_READY = 128;

    private MemorySpace mem;
    private Path image;
    private byte[] content;

    @BeforeEach
    void setUp() throws Exception {
        // 80 tracks, 2 sides, 5 sectors of 1024 bytes
        content = new byte[819200];
        // A fixed seed gives the same content on every run. 80 × 2 × 5 × 1024 = 819200.
        new Random(8).nextBytes(content);
        image = Paths.get(Controller.getUserHome(), "NKCEmu", "DISKS", "flo2test.img");
        Files.createDirectories(image.getParent());
        Files.write(image, content);

        mem = new MemorySpace(1024);
        FLO2 flo = new FLO2(BareController.create());
        new Emulation(new MC68008(), mem, new InOutHandler(0x100), null).attachFLO2(flo, -64);
        // The path is given relative to the NKCEmu folder and names the image written above; 0 is
        // the drive.
        flo.loadFile("DISKS/flo2test.img", 0);
    }

    /** Selects drive 0 and the side, seeks to the track and sets the sector. */
    private void position(int side, int track, int sector) {
        // Bit 0 selects drive 0 and bit 4 the side. 0x02 below selects drive 1.
        mem.writeByte(SELECT, 0x01 | side << 4);
        mem.writeByte(DATA, track);
        // Seek, command 0x10, takes its target track from DATA, so DATA is written first.
        mem.writeByte(STATUS, 0x10);
        mem.writeByte(SECTOR, sector);
    }

    @Test
    void readSectorGivesTheBytesAtTheLayoutOffset() {
        position(1, 2, 3);
        // Read sector.
        mem.writeByte(STATUS, 0x80);
        // Side 1, track 2, sector 3: ((4 + 1) × 5 + 2) × 1024 = 27648.
        int offset = ((2 * 2 + 1) * 5 + 3 - 1) * 1024;
        for (int i = 0; i < 1024; i++) {
            // BUSY and DRQ stay set for each of the 1024 bytes. Status drops to 0 once the last
            // byte is read.
            assertEquals(BUSY | DRQ, mem.readByte(STATUS));
            assertEquals(content[offset + i] & 0xff, mem.readByte(DATA));
        }
        assertEquals(0, mem.readByte(STATUS));
    }

    @Test
    void writesReachTheImageFile() throws Exception {
        position(0, 79, 5);
        // Write sector.
        mem.writeByte(STATUS, 0xA0);
        for (int i = 0; i < 1024; i++) {
            assertEquals(BUSY | DRQ, mem.readByte(STATUS));
            // The int is stored as its low byte, so the values repeat 0..255.
            mem.writeByte(DATA, i);
        }
        assertEquals(0, mem.readByte(STATUS));
        // Side 0, track 79, sector 5: (790 + 4) × 1024 = 813056.
        int offset = ((79 * 2) * 5 + 4) * 1024;
        byte[] file = Files.readAllBytes(image);
        for (int i = 0; i < 1024; i++) assertEquals((byte) i, file[offset + i]);

        // Write track takes the track's bytes and clears its sectors to 0xE5
        position(1, 3, 1);
        // Write track. 0x4E is fed until BUSY clears, and all five sectors of the track are then
        // found set to 0xE5.
        mem.writeByte(STATUS, 0xF0);
        while ((mem.readByte(STATUS) & BUSY) != 0) mem.writeByte(DATA, 0x4E);
        byte[] cleared = new byte[5 * 1024];
        Arrays.fill(cleared, (byte) 0xE5);
        // Side 1, track 3 starts at 7 × 5 × 1024 = 35840.
        offset = (3 * 2 + 1) * 5 * 1024;
        assertArrayEquals(cleared, Arrays.copyOfRange(Files.readAllBytes(image), offset, offset + 5 * 1024));
    }

    @Test
    void typeOneCommandsMoveTheTrackRegister() {
        position(0, 42, 1);
        assertEquals(42, mem.readByte(TRACK));
        // After a seek the status is 0. TRACK0 is set only on track 0, as after the restore below.
        assertEquals(0, mem.readByte(STATUS));
        mem.writeByte(STATUS, 0x50);        // step in, update
        assertEquals(43, mem.readByte(TRACK));
        mem.writeByte(STATUS, 0x70);        // step out, update
        mem.writeByte(STATUS, 0x30);        // step (out again), update
        // 42 + 1 − 1 − 1 = 41.
        assertEquals(41, mem.readByte(TRACK));
        mem.writeByte(STATUS, 0x00);        // restore
        assertEquals(0, mem.readByte(TRACK));
        assertEquals(TRACK0, mem.readByte(STATUS));
    }

    @Test
    void missingSectorsAndEmptyDrivesReportErrors() {
        // A track has sectors 1 to 5, so sector 6 is not found. Track 80 lies past the last track,
        // 79.
        position(0, 0, 6);
        mem.writeByte(STATUS, 0x80);
        assertEquals(RNF, mem.readByte(STATUS));
        position(0, 80, 1);
        mem.writeByte(STATUS, 0xA0);
        assertEquals(RNF, mem.readByte(STATUS));

        // read multiple goes on to the last sector of the track, then finds no more
        position(0, 0, 5);
        // Read multiple.
        mem.writeByte(STATUS, 0x90);
        for (int i = 0; i < 1024; i++) mem.readByte(DATA);
        assertEquals(RNF, mem.readByte(STATUS));
        // After sector 5 the sector register moves on to 6, which is missing, so RNF is set.
        assertEquals(6, mem.readByte(SECTOR));

        mem.writeByte(SELECT, 0x02);        // drive 1 has no image
        mem.writeByte(STATUS, 0x80);
        assertEquals(NOT_READY, mem.readByte(STATUS));
        mem.writeByte(STATUS, 0x00);
        // Restore on the empty drive still sets TRACK0, together with NOT_READY.
        assertEquals(NOT_READY | TRACK0, mem.readByte(STATUS));
    }
}
