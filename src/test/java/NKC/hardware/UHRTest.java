/*
 * Attaches a UHR clock with no controller at offset -2 of a 1 MB MemorySpace, which selects a
 * register at 0xFFFFE and reads it at 0xFFFFF. Registers 0 to 6 must match the host clock in BCD,
 * from seconds up to a two-digit year and a weekday, and register 7 reads 0.
 */
package NKC.hardware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.Emulation;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import m68k.MC68008;

import org.junit.jupiter.api.Test;

class UHRTest {

    // -2 in a 1 MB memory space
    private static final int SELECT = 0xFFFFE, DATA = 0xFFFFF;

    private static int bcd(int value) {
        // Packs two decimal digits into one byte: 45 gives 4 * 16 + 5 = 0x45.
        return (value / 10) * 16 + value % 10;
    }

    @Test
    void registersGiveTheHostTimeInBcd() {
        MemorySpace mem = new MemorySpace(1024);
        new Emulation(new MC68008(), mem, new InOutHandler(0x100), null).attachUHR(new UHR(null), -2);

        int[] read = new int[7];
        LocalDateTime before, after;
        // repeated when a second passes during the reads
        do {
            before = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
            for (int reg = 0; reg < 7; reg++) {
                mem.writeByte(SELECT, reg);
                read[reg] = mem.readByte(DATA);
            }
            after = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        } while (!before.equals(after));

        int[] expected = {
            bcd(before.getSecond()), bcd(before.getMinute()), bcd(before.getHour()),
            bcd(before.getDayOfMonth()), bcd(before.getMonthValue()), bcd(before.getYear() % 100),
            before.getDayOfWeek().getValue() % 7
        };
        assertArrayEquals(expected, read);

        mem.writeByte(SELECT, 7);
        assertEquals(0, mem.readByte(DATA));
    }
}
