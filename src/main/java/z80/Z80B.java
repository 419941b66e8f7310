package z80;

/**
 * Z80B: the Z80A with a 6 MHz default clock.
 */
public class Z80B extends Z80A {

    public Z80B() {
        setFrequency(6000000);
    }

    @Override
    public String getProcessorNameShort() {
        return "Z80B";
    }
}
