/*
 * Connects a GDP64K card to the memory space's shared handler array. register() places a Register
 * object at each of the sixteen chip-register addresses and places byte registers for page and
 * scroll. The memory space then calls these objects for accesses in that range. Each Register
 * ignores the address it is passed and uses the offset it was given at registration to pick the
 * card register. Nothing is dispatched to the card until register() has run.
 */
package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * "Driver" class between the memory space and GDP64K
 */
public class GDP64K_Driver implements MemoryHandler {

    /**
     * Indexed by absolute address; the same array the memory space dispatches through.
     */
    protected final Address[] handlers;
    /**
     * Masked base of chip register 0. It is set only by register(), and the page and scroll
     * registers sit just below it.
     */
    protected int baseAddress;
    protected GDP64K card;

    /**
     * Only stores the card and array; no address is claimed until register() is called.
     */
    public GDP64K_Driver(GDP64K card, Address[] hnd) {
        this.handlers = hnd;
        this.card = card;
    }

    /**
     * A chip register at base + offset. Word and long accesses cover the following registers too.
     */
    private class Register implements Address {

        /**
         * Between 0 and 15, as assigned by the loop in register(). It selects the card register
         * for byte accesses and is passed to the card for word and long accesses.
         */
        private final int offset;

        Register(int offset) {
            this.offset = offset;
        }

        @Override
        public int getByte(int address) {
            // Example: the Register at base+10 has offset 0xA and reads readGDP64RegA. The default
            // case serves offset 0xF, the last value the loop creates.
            switch (offset) {
                case 0x0: return card.readGDP64Reg0();
                case 0x1: return card.readGDP64Reg1();
                case 0x2: return card.readGDP64Reg2();
                case 0x3: return card.readGDP64Reg3();
                case 0x4: return card.readGDP64Reg4();
                case 0x5: return card.readGDP64Reg5();
                case 0x6: return card.readGDP64Reg6();
                case 0x7: return card.readGDP64Reg7();
                case 0x8: return card.readGDP64Reg8();
                case 0x9: return card.readGDP64Reg9();
                case 0xA: return card.readGDP64RegA();
                case 0xB: return card.readGDP64RegB();
                case 0xC: return card.readGDP64RegC();
                case 0xD: return card.readGDP64RegD();
                case 0xE: return card.readGDP64RegE();
                default: return card.readGDP64RegF();
            }
        }

        @Override
        public int getWord(int address) {
            return card.readWord(offset);
        }

        @Override
        public int getLong(int address) {
            return card.readLong(offset);
        }

        /**
         * Mirrors getByte: the same offset picks the matching numbered write method on the card.
         */
        @Override
        public void setByte(int address, int value) {
            switch (offset) {
                case 0x0: card.writeGDP64Reg0(value); break;
                case 0x1: card.writeGDP64Reg1(value); break;
                case 0x2: card.writeGDP64Reg2(value); break;
                case 0x3: card.writeGDP64Reg3(value); break;
                case 0x4: card.writeGDP64Reg4(value); break;
                case 0x5: card.writeGDP64Reg5(value); break;
                case 0x6: card.writeGDP64Reg6(value); break;
                case 0x7: card.writeGDP64Reg7(value); break;
                case 0x8: card.writeGDP64Reg8(value); break;
                case 0x9: card.writeGDP64Reg9(value); break;
                case 0xA: card.writeGDP64RegA(value); break;
                case 0xB: card.writeGDP64RegB(value); break;
                case 0xC: card.writeGDP64RegC(value); break;
                case 0xD: card.writeGDP64RegD(value); break;
                case 0xE: card.writeGDP64RegE(value); break;
                default: card.writeGDP64RegF(value); break;
            }
        }

        @Override
        public void setWord(int address, int value) {
            card.writeWord(offset, value);
        }

        @Override
        public void setLong(int address, int value) {
            card.writeLong(offset, value);
        }
    }

    /**
     * register() for register IO accesses
     * @param base
     */
    @Override
    public void register(int base) {
        // Claims base .. base+15 for the chip registers, base-16 for the page register and
        // base-15 for the scroll register.
        this.baseAddress = base & MemorySpace.getAddrMask();
        // Sixteen offsets, 0x0 to 0xF, one for each case in the byte switches.
        for (int offset = 0; offset < 16; offset++) {
            // Each address gets its own Register, so the offset travels with the handler rather
            // than being recomputed from the accessed address.
            handlers[baseAddress + offset] = new Register(offset);
        }
        // PAGE
        handlers[baseAddress - 16] = new ByteRegister(card::readGDP64Page, card::writeGDP64Page);
        // SCROLL
        handlers[baseAddress - 15] = new ByteRegister(card::readGDP64Scroll, card::writeGDP64Scroll);
    }

    @Override
    public String toString() {
        return "GDP64K";
    }
}
