package NKC.memory;

import java.nio.ByteBuffer;

/**
 * An EEPROM address: reads and writes like RAM.
 */
public class TypeEEPROM extends TypeRAM {

    public TypeEEPROM(Address[] handlers, ByteBuffer buffer) {
        super(handlers, buffer);
    }
}
