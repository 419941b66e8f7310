package m68k;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NKC.memory.MemorySpace;

import org.junit.jupiter.api.Test;

/**
 * Runs small programs through an MC68008 on a MemorySpace: ROM 0..3FFF with the vectors (SSP
 * 8000, PC 400), programs at 400 and handlers at 1000, RAM from 4000. The words were assembled
 * with binutils' m68k as (-m68000); each line keeps its source.
 */
class MC68000Test {

    private static final int CODE = 0x400, HANDLER = 0x1000, SSP = 0x8000;

    private final MemorySpace mem = new MemorySpace(1024);
    private final MC68008 cpu = new MC68008();

    MC68000Test() {
        mem.setROM(0, 0x3FFF);
        mem.setRAM(0x4000, 0xFFFFF);
        mem.patchLong(0, SSP);
        mem.patchLong(4, CODE);
        cpu.setAddressSpace(mem);
    }

    private void load(int addr, int... words) {
        for (int i = 0; i < words.length; i++) mem.patchWord(addr + 2 * i, words[i]);
    }

    private void vector(int n, int addr) {
        mem.patchLong(n * 4, addr);
    }

    private void start(int... words) {
        load(CODE, words);
        cpu.reset();
    }

    private void step(int n) {
        for (int i = 0; i < n; i++) assertTrue(cpu.execute() > 0);
    }

    /** Runs until PC is at addr and returns the number of instructions. */
    private int runTo(int addr) {
        int n = 0;
        while (cpu.getPC() != addr) {
            assertTrue(n++ < 1000, "runaway at " + Integer.toHexString(cpu.getPC()));
            step(1);
        }
        return n;
    }

    /** Steps, then compares X N Z V C with the pattern: letter set, '-' clear, '.' undefined. */
    private void flags(int steps, String expected) {
        step(steps);
        int sr = cpu.getSR();
        for (int i = 0; i < 5; i++) {
            char e = expected.charAt(i);
            if (e != '.') {
                assertEquals(e != '-', (sr & (0x10 >> i)) != 0,
                        "flag " + "XNZVC".charAt(i) + " of " + expected + " before " + Integer.toHexString(cpu.getPC()));
            }
        }
    }

    private int word(int addr) {
        return mem.readWord(addr);
    }

    private int lng(int addr) {
        return mem.readLong(addr);
    }

    private boolean supervisor() {
        return (cpu.getSR() & 0x2000) != 0;
    }

    @Test
    void addSubCmpNegFlagsAtEdges() {
        start(
                0x707F, // moveq #0x7f,%d0
                0x5200, // addq.b #1,%d0
                0x70FF, // moveq #-1,%d0
                0x5240, // addq.w #1,%d0
                0x203C, 0x8000, 0x0000, // move.l #0x80000000,%d0
                0xD080, // add.l %d0,%d0
                0x5300, // subq.b #1,%d0
                0x303C, 0x8000, // move.w #0x8000,%d0
                0x0440, 0x0001, // subi.w #1,%d0
                0x223C, 0x7FFF, 0xFFFF, // move.l #0x7fffffff,%d1
                0x0481, 0xFFFF, 0xFFFF, // sub.l #-1,%d1
                0x7405, // moveq #5,%d2
                0x0C02, 0x0005, // cmpi.b #5,%d2
                0x0C42, 0x0006, // cmp.w #6,%d2
                0x263C, 0x8000, 0x0000, // move.l #0x80000000,%d3
                0x0C83, 0x0000, 0x0001, // cmpi.l #1,%d3
                0x307C, 0xFFFF, // movea.w #-1,%a0
                0xB0FC, 0xFFFF, // cmpa.w #-1,%a0
                0x7800, // moveq #0,%d4
                0x7AFF, // moveq #-1,%d5
                0x44FC, 0x0014, // move #0x14,%ccr
                0xD985, // addx.l %d5,%d4
                0xD984, // addx.l %d4,%d4
                0x7C00, // moveq #0,%d6
                0x9D04, // subx.b %d4,%d6
                0x7E02, // moveq #2,%d7
                0x9F04, // subx.b %d4,%d7
                0x4487, // neg.l %d7
                0x1E3C, 0x0080, // move.b #0x80,%d7
                0x4407, // neg.b %d7
                0x4044  // negx.w %d4
        );
        flags(2, "-N-V-");
        assertEquals(0x80, cpu.getD(0));
        flags(2, "X-Z-C");
        assertEquals(0xFFFF0000, cpu.getD(0));
        flags(2, "X-ZVC");
        assertEquals(0, cpu.getD(0));
        flags(1, "XN--C");
        assertEquals(0xFF, cpu.getD(0));
        flags(2, "---V-");
        assertEquals(0x7FFF, cpu.getD(0));
        flags(2, "XN-VC");
        assertEquals(0x80000000, cpu.getD(1));
        // CMP keeps X.
        flags(2, "X-Z--");
        flags(1, "XN--C");
        flags(2, "X--V-");
        flags(2, "X-Z--");
        // ADDX and SUBX clear Z on a nonzero result and leave it otherwise.
        flags(4, "X-Z-C");
        assertEquals(0, cpu.getD(4));
        flags(1, "-----");
        assertEquals(1, cpu.getD(4));
        flags(2, "XN--C");
        assertEquals(0xFF, cpu.getD(6));
        flags(2, "-----");
        assertEquals(0, cpu.getD(7));
        flags(1, "--Z--");
        flags(2, "XN-VC");
        assertEquals(0x80, cpu.getD(7));
        flags(1, "XN--C");
        assertEquals(0xFFFE, cpu.getD(4));
    }

    @Test
    void multiplyDivideOverflowAndZeroDivide() {
        vector(5, HANDLER);
        load(HANDLER,
                0x206F, 0x0002, // move.l 2(%sp),%a0
                0x4E73  // rte
        );
        start(
                0x203C, 0x1234, 0x0005, // move.l #0x12340005,%d0
                0xC1FC, 0xFFFD, // muls.w #-3,%d0
                0x223C, 0x0000, 0xFFFF, // move.l #0x0000ffff,%d1
                0xC2C1, // mulu.w %d1,%d1
                0x243C, 0x0001, 0x86A3, // move.l #100003,%d2
                0x84FC, 0x000A, // divu.w #10,%d2
                0x263C, 0x0010, 0x0000, // move.l #0x00100000,%d3
                0x86FC, 0x0001, // divu.w #1,%d3
                0x78F9, // moveq #-7,%d4
                0x89FC, 0x0002, // divs.w #2,%d4
                0x2A3C, 0x8000, 0x0000, // move.l #0x80000000,%d5
                0x8BFC, 0xFFFF, // divs.w #-1,%d5
                0x7C00, // moveq #0,%d6
                0x7E09, // moveq #9,%d7
                0x8EC6, // divu.w %d6,%d7
                0x7001  // moveq #1,%d0
        );
        flags(2, "-N---");
        assertEquals(0xFFFFFFF1, cpu.getD(0));
        flags(2, "-N---");
        assertEquals(0xFFFE0001, cpu.getD(1));
        flags(2, "-----");
        assertEquals(0x00032710, cpu.getD(2));
        flags(2, "-..V-");
        assertEquals(0x00100000, cpu.getD(3));
        flags(2, "-N---");
        assertEquals(0xFFFFFFFD, cpu.getD(4));
        flags(2, "-..V-");
        assertEquals(0x80000000, cpu.getD(5));
        flags(3, "....-");
        assertEquals(HANDLER, cpu.getPC());
        assertEquals(SSP - 6, cpu.getSP());
        assertEquals(CODE + 0x3C, lng(SSP - 4));
        assertEquals(9, cpu.getD(7));
        step(2);
        assertEquals(CODE + 0x3C, cpu.getPC());
        assertEquals(CODE + 0x3C, cpu.getA(0));
        assertEquals(SSP, cpu.getSP());
    }

    @Test
    void shiftsAndRotatesWithExtend() {
        start(
                0x103C, 0x0081, // move.b #0x81,%d0
                0xE300, // asl.b #1,%d0
                0x323C, 0x8000, // move.w #0x8000,%d1
                0xE641, // asr.w #3,%d1
                0x7401, // moveq #1,%d2
                0xE28A, // lsr.l #1,%d2
                0x7600, // moveq #0,%d3
                0xE313, // roxl.b #1,%d3
                0x283C, 0x8000, 0x0001, // move.l #0x80000001,%d4
                0xE29C, // ror.l #1,%d4
                0x3C3C, 0x1234, // move.w #0x1234,%d6
                0x7A00, // moveq #0,%d5
                0x44FC, 0x0010, // move #0x10,%ccr
                0xEA76, // roxr.w %d5,%d6
                0x7A41, // moveq #65,%d5
                0x2E3C, 0x4000, 0x0000, // move.l #0x40000000,%d7
                0xEBAF, // lsl.l %d5,%d7
                0x7A21, // moveq #33,%d5
                0x7E01, // moveq #1,%d7
                0xEBAF, // lsl.l %d5,%d7
                0x44FC, 0x0010, // move #0x10,%ccr
                0x203C, 0x8000, 0x0000, // move.l #0x80000000,%d0
                0xE590, // roxl.l #2,%d0
                0x41F8, 0x5000, // lea 0x5000,%a0
                0x30BC, 0x4000, // move.w #0x4000,(%a0)
                0xE1D0  // asl.w (%a0)
        );
        flags(2, "X--VC");
        assertEquals(0x02, cpu.getD(0));
        flags(2, "-N---");
        assertEquals(0xF000, cpu.getD(1));
        flags(2, "X-Z-C");
        assertEquals(0, cpu.getD(2));
        flags(2, "-----");
        assertEquals(1, cpu.getD(3));
        flags(2, "-N--C");
        assertEquals(0xC0000000, cpu.getD(4));
        flags(4, "X---C");
        assertEquals(0x1234, cpu.getD(6));
        flags(3, "-N---");
        assertEquals(0x80000000, cpu.getD(7));
        flags(3, "--Z--");
        assertEquals(0, cpu.getD(7));
        flags(3, "-----");
        assertEquals(3, cpu.getD(0));
        flags(3, "-N-V-");
        assertEquals(0x8000, word(0x5000));
    }

    @Test
    void decimalArithmetic() {
        mem.patchByte(0x5001, 0x19);
        mem.patchByte(0x5003, 0x28);
        start(
                0x103C, 0x0045, // move.b #0x45,%d0
                0x123C, 0x0038, // move.b #0x38,%d1
                0x44FC, 0x0004, // move #0x04,%ccr
                0xC101, // abcd %d1,%d0
                0x143C, 0x0099, // move.b #0x99,%d2
                0x7601, // moveq #1,%d3
                0xC503, // abcd %d3,%d2
                0x183C, 0x0010, // move.b #0x10,%d4
                0x1A3C, 0x0005, // move.b #0x05,%d5
                0x8905, // sbcd %d5,%d4
                0x7C00, // moveq #0,%d6
                0x7E01, // moveq #1,%d7
                0x8D07, // sbcd %d7,%d6
                0x1E3C, 0x0025, // move.b #0x25,%d7
                0x4807, // nbcd %d7
                0x41F8, 0x5002, // lea 0x5002,%a0
                0x43F8, 0x5004, // lea 0x5004,%a1
                0xC308  // abcd -(%a0),-(%a1)
        );
        flags(4, "-.-.-");
        assertEquals(0x83, cpu.getD(0));
        flags(3, "X.-.C");
        assertEquals(0x00, cpu.getD(2) & 0xFF);
        flags(3, "-.-.-");
        assertEquals(0x04, cpu.getD(4));
        flags(3, "X.-.C");
        assertEquals(0x99, cpu.getD(6));
        flags(2, "X.-.C");
        assertEquals(0x74, cpu.getD(7));
        flags(3, "-.-.-");
        assertEquals(0x48, mem.readByte(0x5003));
        assertEquals(0x5001, cpu.getA(0));
        assertEquals(0x5003, cpu.getA(1));
    }

    @Test
    void movemBothWays() {
        start(
                0x203C, 0x1234, 0xABCD, // move.l #0x1234abcd,%d0
                0x223C, 0xFEDC, 0x5678, // move.l #0xfedc5678,%d1
                0x7402, // moveq #2,%d2
                0x41F8, 0x4444, // lea 0x4444,%a0
                0x43F8, 0x5555, // lea 0x5555,%a1
                0x47F8, 0x6000, // lea 0x6000,%a3
                0x48E3, 0xE0C0, // movem.l %d0-%d2/%a0-%a1,-(%a3)
                0x4C9B, 0x1030, // movem.w (%a3)+,%d4-%d5/%a4
                0x48E3, 0x0010, // movem.l %a3,-(%a3)
                0x4BF8, 0x6100, // lea 0x6100,%a5
                0x48ED, 0x2002, 0x0008, // movem.l %d1/%a5,8(%a5)
                0x4CED, 0x00C0, 0x0008  // movem.l 8(%a5),%d6-%d7
        );
        step(7);
        assertEquals(0x5FEC, cpu.getA(3));
        assertEquals(0x1234ABCD, lng(0x5FEC));
        assertEquals(0xFEDC5678, lng(0x5FF0));
        assertEquals(2, lng(0x5FF4));
        assertEquals(0x4444, lng(0x5FF8));
        assertEquals(0x5555, lng(0x5FFC));
        // Words load sign-extended into whole registers.
        step(1);
        assertEquals(0x1234, cpu.getD(4));
        assertEquals(0xFFFFABCD, cpu.getD(5));
        assertEquals(0xFFFFFEDC, cpu.getA(4));
        assertEquals(0x5FF2, cpu.getA(3));
        // The 68000 stores the address register of -(An) with its initial value.
        step(1);
        assertEquals(0x5FEE, cpu.getA(3));
        assertEquals(0x5FF2, lng(0x5FEE));
        step(3);
        assertEquals(0xFEDC5678, lng(0x6108));
        assertEquals(0x6100, lng(0x610C));
        assertEquals(0xFEDC5678, cpu.getD(6));
        assertEquals(0x6100, cpu.getD(7));
    }

    @Test
    void movepUsesEveryOtherByte() {
        start(
                0x41F8, 0x5100, // lea 0x5100,%a0
                0x203C, 0x1122, 0x3344, // move.l #0x11223344,%d0
                0x01C8, 0x0001, // movep.l %d0,1(%a0)
                0x72FF, // moveq #-1,%d1
                0x0308, 0x0001, // movep.w 1(%a0),%d1
                0x0548, 0x0001  // movep.l 1(%a0),%d2
        );
        step(3);
        int[] bytes = {0, 0x11, 0, 0x22, 0, 0x33, 0, 0x44, 0};
        for (int i = 0; i < bytes.length; i++) assertEquals(bytes[i], mem.readByte(0x5100 + i));
        step(2);
        assertEquals(0xFFFF1122, cpu.getD(1));
        step(1);
        assertEquals(0x11223344, cpu.getD(2));
    }

    @Test
    void trapRteAndTraceSwitchStacks() {
        vector(35, HANDLER);
        vector(36, HANDLER + 4);
        vector(9, HANDLER + 10);
        load(HANDLER,
                0x4E69, // trap3: move.l %usp,%a1
                0x4E73, // rte
                0x0057, 0x8000, // trap4: ori.w #0x8000,(%sp)
                0x4E73, // rte
                0x0257, 0x7FFF, // trace: andi.w #0x7fff,(%sp)
                0x4E73  // rte
        );
        start(
                0x41F8, 0x7000, // lea 0x7000,%a0
                0x4E60, // move.l %a0,%usp
                0x027C, 0xDFFF, // andi.w #0xdfff,%sr
                0x4E43, // trap #3
                0x4E44, // trap #4
                0x7007, // moveq #7,%d0
                0x4E71  // nop
        );
        step(3);
        assertFalse(supervisor());
        assertEquals(0x7000, cpu.getSP());
        assertEquals(SSP, cpu.getSSP());
        step(1);
        assertEquals(HANDLER, cpu.getPC());
        assertTrue(supervisor());
        assertEquals(SSP - 6, cpu.getSP());
        assertEquals(0x7000, cpu.getUSP());
        assertEquals(0x0700, word(SSP - 6));
        assertEquals(CODE + 0xC, lng(SSP - 4));
        step(2);
        assertEquals(0x7000, cpu.getA(1));
        assertEquals(CODE + 0xC, cpu.getPC());
        assertFalse(supervisor());
        assertEquals(0x7000, cpu.getSP());
        assertEquals(SSP, cpu.getSSP());
        // TRAP #4 returns with T set: one instruction runs, then the trace exception.
        step(3);
        assertEquals(CODE + 0xE, cpu.getPC());
        assertEquals(0x8700, cpu.getSR());
        step(1);
        assertEquals(7, cpu.getD(0));
        assertEquals(HANDLER + 10, cpu.getPC());
        assertEquals(0x2700, cpu.getSR());
        assertEquals(0x8700, word(SSP - 6));
        assertEquals(CODE + 0x10, lng(SSP - 4));
        step(2);
        assertEquals(CODE + 0x10, cpu.getPC());
        assertEquals(0x0700, cpu.getSR());
    }

    @Test
    void privilegeViolationIllegalAndStop() {
        vector(8, HANDLER);
        vector(4, HANDLER + 6);
        load(HANDLER,
                0x58AF, 0x0002, // addq.l #4,2(%sp)
                0x4E73, // rte
                0x4E72, 0x2000  // stop #0x2000
        );
        start(
                0x41F8, 0x7000, // lea 0x7000,%a0
                0x4E60, // move.l %a0,%usp
                0x027C, 0xDFFF, // andi.w #0xdfff,%sr
                0x46FC, 0x2700, // move.w #0x2700,%sr
                0x4AFC  // illegal
        );
        step(4);
        // The faulting instruction's address is stacked; the handler skips it.
        assertEquals(HANDLER, cpu.getPC());
        assertTrue(supervisor());
        assertEquals(SSP - 6, cpu.getSP());
        assertEquals(0x0700, word(SSP - 6));
        assertEquals(CODE + 0xA, lng(SSP - 4));
        assertEquals(0x7000, cpu.getUSP());
        step(2);
        assertEquals(CODE + 0xE, cpu.getPC());
        assertEquals(0x0700, cpu.getSR());
        step(1);
        assertEquals(HANDLER + 6, cpu.getPC());
        assertEquals(CODE + 0xE, lng(SSP - 4));
        // STOP loads SR and then waits without advancing.
        step(1);
        assertEquals(0x2000, cpu.getSR());
        assertEquals(HANDLER + 10, cpu.getPC());
        step(3);
        assertEquals(HANDLER + 10, cpu.getPC());
    }

    @Test
    void oddAddressesRaiseAddressErrors() {
        vector(3, HANDLER);
        load(HANDLER,
                0x4FEF, 0x000E, // lea 14(%sp),%sp
                0x4EF8, 0x0406  // jmp 0x406
        );
        start(
                0x41F8, 0x5001, // lea 0x5001,%a0
                0x3010, // move.w (%a0),%d0
                0x4ED0  // jmp (%a0)
        );
        // A word read at 5001: read, data, supervisor data (FC 5); 14-byte frame.
        step(2);
        int sp = SSP - 14;
        assertEquals(HANDLER, cpu.getPC());
        assertEquals(sp, cpu.getSP());
        assertEquals(0x1D, word(sp));
        assertEquals(0x5001, lng(sp + 2));
        assertEquals(0x3010, word(sp + 6));
        assertEquals(0x2700, word(sp + 8));
        int pc = lng(sp + 10);
        assertTrue(pc >= CODE + 4 && pc <= CODE + 14);
        assertEquals(0, cpu.getD(0));
        // JMP to 5001: the instruction fetch faults (read, program, FC 6).
        step(3);
        assertEquals(HANDLER, cpu.getPC());
        assertEquals(sp, cpu.getSP());
        assertEquals(0x16, word(sp));
        assertEquals(0x5001, lng(sp + 2));
    }

    @Test
    void dbccLoopCounts() {
        start(
                0x7004, // moveq #4,%d0
                0x7200, // moveq #0,%d1
                0x5241, // loop1: addq.w #1,%d1
                0x51C8, 0xFFFC, // dbra %d0,loop1
                0x740A, // moveq #10,%d2
                0x7600, // moveq #0,%d3
                0x5203, // loop2: addq.b #1,%d3
                0x0C03, 0x0003, // cmpi.b #3,%d3
                0x57CA, 0xFFF8, // dbeq %d2,loop2
                0x283C, 0x1234, 0x0000, // move.l #0x12340000,%d4
                0x7A00, // moveq #0,%d5
                0x5245, // loop3: addq.w #1,%d5
                0x51CC, 0xFFFC  // dbra %d4,loop3
        );
        assertEquals(27, runTo(CODE + 0x26));
        assertEquals(0xFFFF, cpu.getD(0));
        assertEquals(5, cpu.getD(1));
        assertEquals(8, cpu.getD(2));
        assertEquals(3, cpu.getD(3));
        assertEquals(0x1234FFFF, cpu.getD(4));
        assertEquals(1, cpu.getD(5));
    }

    @Test
    void callsAndReturnsAreRecognized() {
        start(
                0x41FA, 0x001A, // lea (sub2,%pc),%a0
                0x610E, // bsr.s sub1
                0x487A, 0x0008, // pea (back,%pc)
                0x3F3C, 0x2700, // move.w #0x2700,-(%sp)
                0x4E73, // rte
                0x4E71, // back: nop
                0x6010, // bra.s end
                0x4E90, // sub1: jsr (%a0)
                0x3F3C, 0x0000, // move.w #0,-(%sp)
                0x4E77, // rtr
                0x4E56, 0xFFF8, // sub2: link %a6,#-8
                0x4E5E, // unlk %a6
                0x4E75  // rts
        );
        StringBuilder kinds = new StringBuilder();
        for (int n = 0; cpu.getPC() != CODE + 0x24; n++) {
            assertTrue(n < 20);
            kinds.append(cpu.isCall() ? (cpu.isReturn() ? "?" : "C") : cpu.isReturn() ? "R" : "-");
            step(1);
        }
        assertEquals("-CC--R-R--R--", kinds.toString());
        assertEquals(SSP, cpu.getSP());
        assertEquals(0, cpu.getA(6));
    }
}
