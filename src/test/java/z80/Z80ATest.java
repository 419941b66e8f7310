package z80;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NKC.Emulation;
import NKC.hardware.IOE_USB;
import NKC.hardware.Z80_Frame;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;

class Z80ATest {

    private final MemorySpace mem = new MemorySpace(64);
    private final InOutHandler io = new InOutHandler(256);
    private final Z80A cpu = new Z80A();
    private final Emulation emu;

    Z80ATest() {
        mem.setRAM(0, 0xffff);
        cpu.setInOutSpace(io);
        emu = new Emulation(cpu, mem, io, null);
    }

    private void load(int addr, int... bytes) {
        for (int i = 0; i < bytes.length; i++) mem.writeByte(addr + i, bytes[i]);
    }

    /**
     * 0000 LD SP,1000h; LD A,86h; OUT (40h),A; IN A,(40h); LD (0100h),A; CALL 0020h; HALT
     * 0020 RET
     * The IOE-USB's serial port at 40h reads back the pins written: CS 80h, CLK 04h, SDI 02h and
     * the fixed bits 38h give BEh.
     */
    @Test
    void programUsesPortsAndStack() {
        load(0, 0x31, 0x00, 0x10, 0x3e, 0x86, 0xd3, 0x40, 0xdb, 0x40, 0x32, 0x00, 0x01,
                0xcd, 0x20, 0x00, 0x76);
        load(0x20, 0xc9);
        emu.attachIOEUSB(new IOE_USB(null), 0x40);
        emu.reset();
        for (int i = 0; i < 5; i++) assertTrue(cpu.execute() > 0);
        assertEquals(0xbe, mem.readByte(0x100));

        assertTrue(cpu.isCall());
        assertFalse(cpu.isReturn());
        cpu.execute();
        assertEquals(0x20, cpu.getPC());
        assertEquals(0x0ffe, cpu.getSP());
        assertEquals(0x0f, mem.readByte(0x0ffe));
        assertEquals(0x00, mem.readByte(0x0fff));

        assertTrue(cpu.isReturn());
        assertFalse(cpu.isCall());
        cpu.execute();
        assertEquals(0x0f, cpu.getPC());
        assertEquals(0x1000, cpu.getSP());
    }

    @Test
    void callAndReturnOpcodes() {
        emu.reset();
        load(0, 0xdc);          // CALL C,nn
        assertTrue(cpu.isCall());
        load(0, 0xff);          // RST 38h
        assertTrue(cpu.isCall());
        load(0, 0xd8);          // RET C
        assertTrue(cpu.isReturn());
        load(0, 0xed, 0x4d);    // RETI
        assertTrue(cpu.isReturn());
        load(0, 0xed, 0x45);    // RETN
        assertTrue(cpu.isReturn());
        load(0, 0xed, 0x44);    // NEG
        assertFalse(cpu.isCall() || cpu.isReturn());
        load(0, 0xc3);          // JP nn
        assertFalse(cpu.isCall() || cpu.isReturn());
    }

    /**
     * 0000 XOR A: F goes from 00h to 44h (Z and P set); AF, PC, Z and P show red for one refresh.
     */
    @Test
    void panelMarksChangedRegisters() {
        load(0, 0xaf);
        emu.reset();
        Z80_Frame panel = new Z80_Frame();
        panel.attachCPU(cpu);
        JTextPane text = (JTextPane) panel.getComponent(1);
        panel.updateDisplay();
        assertEquals(List.of(), redParts(text));
        cpu.execute();
        panel.updateDisplay();
        assertEquals(List.of("0044", "0001", "Z=1", "P=1"), redParts(text));
        panel.updateDisplay();
        assertEquals(List.of(), redParts(text));
    }

    private List<String> redParts(JTextPane text) {
        Matcher m = Pattern.compile("<fontcolor=\"red\">(.*?)</font>").matcher(text.getText().replaceAll("\\s", ""));
        List<String> parts = new ArrayList<>();
        while (m.find()) parts.add(m.group(1));
        return parts;
    }
}
