package m68k;

/**
 * Motorola MC68008: the 68000 with an 8-bit data bus. The emulation differs only in its name;
 * clock counts are those of the 68000.
 */
public class MC68008 extends MC68000 {

    @Override
    public String getProcessorNameShort() {
        return "68008";
    }
}
