package NKC.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.Emulation;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import javax.swing.JPanel;

import m68k.MC68008;
import z80.Z80A;

import org.junit.jupiter.api.Test;

class GDP64KTest {

    // -144 in a 1 MB memory space: registers at +0..+15, page at -16, scroll at -15
    private static final int CMD = 0xFFF70, CTRL1 = 0xFFF71, CSIZE = 0xFFF73, DELTAY = 0xFFF77,
            XMSB = 0xFFF78, XLSB = 0xFFF79, YMSB = 0xFFF7A, YLSB = 0xFFF7B, PAGE = 0xFFF60, SCROLL = 0xFFF61;
    // 'A' at (0, 0) with scale 1: its top row 0x0E lands on line 7 as pixels 1-3
    private static final int A_TOP = 7 * 64;

    @Test
    void programDrawsCharactersIntoTheWritePageAndReadsTheStatus() {
        MemorySpace mem = new MemorySpace(1024);
        GDP64K gdp = new GDP64K();
        new Emulation(new MC68008(), mem, new InOutHandler(0x100), null).attachGDP(gdp, -144);
        ByteBuffer display = gdp.getMemoryBuffer();

        mem.writeByte(CSIZE, 0x11);
        mem.writeByte(CMD, 'A');
        assertEquals(0x70, display.get(A_TOP));
        // the pen moved on by one character cell
        assertEquals(6, mem.readByte(XLSB));

        // write page 1 from 0x4000 on
        mem.writeByte(PAGE, 0x40);
        mem.writeByte(XLSB, 0);
        mem.writeByte(CMD, 'A');
        assertEquals(0x70, display.get(0x4000 + A_TOP));
        assertEquals(1, gdp.getWritePage());

        // ready and pen flags, bit 3 once the pen leaves the visible 512 x 256; bit 1, the
        // vertical blank, follows any monitor still running in this JVM
        assertEquals(0x05, mem.readByte(CMD) & ~0x02);
        mem.writeWord(XMSB, 0x0200);
        assertEquals(0x0200, mem.readWord(XMSB));
        assertEquals(0x0D, mem.readByte(CMD) & ~0x02);

        mem.writeByte(SCROLL, 0x35);
        assertEquals(0x34, GDP64K.scroll);
    }

    @Test
    void aVectorBelowTheBottomLineWrapsOnlyInCyclicMode() {
        MemorySpace mem = new MemorySpace(1024);
        GDP64K gdp = new GDP64K();
        new Emulation(new MC68008(), mem, new InOutHandler(0x100), null).attachGDP(gdp, -144);
        ByteBuffer display = gdp.getMemoryBuffer();

        // pen down at (0, 0), then the long vector 0x14 two lines down
        mem.writeByte(CTRL1, 0x03);
        mem.writeByte(DELTAY, 2);
        mem.writeByte(CMD, 0x14);
        assertEquals((byte) 0x80, display.get(0));
        // nothing lands on the top line of the last page
        assertEquals(0, display.get(0xFFC0));

        // cyclic: the lines below 0 are the top lines 255 and 254 of the same page
        mem.writeByte(CTRL1, 0x0B);
        mem.writeByte(YMSB, 0);
        mem.writeByte(YLSB, 0);
        mem.writeByte(CMD, 0x14);
        assertEquals((byte) 0x80, display.get(255 * 64));
        assertEquals((byte) 0x80, display.get(254 * 64));
        assertEquals(0, display.get(0xFFC0));
    }

    @Test
    void theMonitorShowsTheColoursItIsGiven() {
        GDP64K gdp = new GDP64K();
        ByteBuffer display = gdp.getMemoryBuffer();
        byte kept = display.get(0);
        display.put(0, (byte) 0xFF);
        GDP64K_Screen screen = new GDP64K_Screen(gdp, 1, 1);
        try {
            screen.setForegroundColor(Color.RED);
            screen.setBackgroundColor(Color.BLUE);
            Component panel = ((JPanel) screen.getContentPane()).getComponent(0);
            BufferedImage shot = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            panel.paint(shot.getGraphics());

            // the first eight pixels of memory row 0 sit at the bottom left
            assertEquals(Color.RED.getRGB(), shot.getRGB(0, shot.getHeight() - 1));
            assertEquals(Color.BLUE.getRGB(), shot.getRGB(shot.getWidth() - 1, 0));
        } finally {
            display.put(0, kept);
            screen.dispose();
        }
    }

    @Test
    void portCpuReachesTheChipOnItsPorts() {
        MemorySpace mem = new MemorySpace(64);
        InOutHandler io = new InOutHandler(0x100);
        Z80A cpu = new Z80A();
        cpu.setInOutSpace(io);
        GDP64K gdp = new GDP64K();
        new Emulation(cpu, mem, io, null).attachGDP(gdp, 0x70);

        io.outPort(0x60, 0x80);
        io.outPort(0x73, 0x11);
        io.outPort(0x70, 'A');
        assertEquals(0x70, gdp.getMemoryBuffer().get(0x8000 + A_TOP));
        assertEquals(6, io.inPort(0x79));
    }
}
