package NKC.hardware;

import NKC.Hardware;

import java.awt.Color;
import java.nio.ByteBuffer;

public class GDP64K implements Hardware {

    public static final int DEFAULT_ADDR = -144;

    /**
     * Holds current basetaddress 
     */
    private static int baseaddr;

    /**
     * High speed mode enables the read-modify-write bit and the DMA read back
     * through the page register
     */
    private static boolean hsMode = false;
    /**
     * The flag is static, so the mode applies to every instance.
     */
    public void setHSMode(boolean mode) {
  	hsMode = mode;
    }
    public boolean getHSMode() {
  	return hsMode;
    }
    
    /**
     * GDP register file
     */
    protected final static byte[] regs = new byte[16];

    /**
     * Size of the available GDP64K memory
     */
    private final static ByteBuffer display = ByteBuffer.allocateDirect(1024 * 64);

    /**
     * Current page selection
     */
    protected static byte page = 0;
    
    /**
     * Keep track of read modify write bit
     */
    protected static byte rmw = 0;

    /**
     * Scroll page, high order register for display
     */
    protected static int scroll = 0;

    /**
     * Keep track of base write address
     */
    private static int baseWrite = 0;

    /**
     * Keep track of base read address
     */
    private static int baseRead = 0;

    /**
     * Character set in use
     */
    private static byte[] charset;

    /**
     * Active VBL?
     */
    private static boolean activeVBL = false;
    
    
    /**
     * Registers, memory, page and charset are static, so every instance shares them. Constructing
     * one resets that shared state and selects the optimized charset again.
     */
    public GDP64K() {
	charset = CHARSET_OPTIMIZED;
	reset();
    }
    
    /**
     * color the GPD display when monochrome is active with this foreground
     * color
     */
    private Color foregroundColor = Color.WHITE;
    /**
     * Names match case-insensitively. Anything else goes through Color.decode, so "#00FF00" or
     * "0x00FF00" work, and unparsable text falls back to white. A null name throws
     * NullPointerException.
     */
    public void setForegroundColor(String fg) {
	Color color;
	switch (fg.toUpperCase()) {
	case "WHITE":
	    color = Color.WHITE;
	    break;
	case "BLACK":
	    color = Color.BLACK;
	    break;
	case "GREEN":
	    color = Color.GREEN;
	    break;
	case "YELLOW":
	    color = Color.YELLOW;
	    break;
	case "ORANGE":
	    color = Color.ORANGE;
	    break;
	case "BLUE":
	    color = Color.BLUE;
	    break;
	case "NETBLUE":
	    color = new Color(0x31, 0x71, 0xA2);
	    break;
	default:
	    try {
		color = Color.decode(fg);
	    } catch (NumberFormatException e) {
		color = Color.WHITE;
	    }
	    break;
	}
	this.foregroundColor = color;
    }
    public Color getForegroundColor() {
	return this.foregroundColor;
    }

    /**
     * color the GPD display when monochrome is active with this background
     * color
     */
    private Color backgroundColor = Color.BLACK;
    /**
     * Same rules as setForegroundColor, but the fallback is black.
     */
    public void setBackgroundColor(String bg) {
	Color color;
	switch (bg.toUpperCase()) {
	case "BLACK":
	    color = Color.BLACK;
	    break;
	case "WHITE":
	    color = Color.WHITE;
	    break;
	case "BLUE":
	    color = Color.BLUE;
	    break;
	case "GRAY":
	    color = Color.LIGHT_GRAY;
	    break;
	case "SAND":
	    color = new Color(0xEB, 0xE9, 0xDC);
	    break;
	default:
	    try {
		color = Color.decode(bg);
	    } catch (NumberFormatException e) {
		color = Color.BLACK;
	    }
	    break;
	}
	this.backgroundColor = color;
    }
    public Color getBackgroundColor() {
	return this.backgroundColor;
    }

    /**
     * device reset
     */
    @Override
    public final void reset() {
	// Clears the registers and all four 16K pages. hsMode, rmw, scroll, the colours and the
	// charset stay as they are.
	for (int regno = 0; regno < regs.length; regno++) {
	    regs[regno] = 0;
	}
	page = 0;
	baseWrite = 0;
	baseRead = 0;
	for (int addr = 0; addr < display.capacity(); addr++) {
	    display.put(addr, (byte) 0);
	}
	contentChanged = true;
	// setup register 1 to default
	regs[REG_CTRL1] = 0x0B; // pen down, pen selected, cyclic mode
    }

    @Override
    public void setBaseAddr(int addr) {
	baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
	return baseaddr;
    }

    /**
     * Only 0 and 1 are recognised; any other value keeps the current charset.
     */
    public void setCharSet(int charset) {
	switch (charset) {
	case 0:
	    GDP64K.charset = CHARSET_ORIGINAL;
	    break;
	case 1:
	    GDP64K.charset = CHARSET_OPTIMIZED;
	    break;
	}
    }

    /**
     * Cell size used when a nibble of the character size register is zero.
     */
    int CSIZE0 = 0x10;

    public void setCSize0(int csize) {
	CSIZE0 = csize;
    }

    /**
     * Overwrite base read register?
     */
    private int baseReadOverride = -1;
    /**
     * Passing -1 turns the override off, and getReadBaseAddress returns the page-derived baseRead
     * again.
     */
    public void setReadBaseOverride(int addr) {
	baseReadOverride = addr;
	contentChanged = true;
    }
    public int getReadBaseAddress() {
	    if( baseReadOverride != -1 )
		    return baseReadOverride;
	return baseRead;
    }

    /**
     * Get the internal buffer to read the GDP64K memory from an external source
     * @return the buffer to read from
     */
    public ByteBuffer getMemoryBuffer() {
	// The same direct buffer is returned, so callers see live memory. This class uses only
	// absolute get and put, so it never moves the buffer position.
	return display;
    }
    
    /**
     * Indicate that content has changed and thus UI may refresh it
     */
    private boolean contentChanged = true;
    /**
     * Reading clears the flag, so with more than one caller only the first sees each change.
     */
    public boolean needsUpdate() {
	boolean ret = contentChanged;
	contentChanged = false;
	return ret;
    }

    // commands in register 0
    private final int CMD_PEN_SELECTION = 0x00;
    private final int CMD_ERASER_SELECTION = 0x01;
    private final int CMD_PEN_ERASER_DOWN = 0x02;
    private final int CMD_PEN_ERASER_UP = 0x03;
    private final int CMD_CLEAR_SCREEN = 0x04;
    private final int CMD_CLEAR_XY = 0x05;
    private final int CMD_CLEAR_SCREEN_XY = 0x06;
    private final int CMD_CLEAR_ALL = 0x07;
    private final int CMD_DRAW_BLOCK_5X8 = 0x0A;
    private final int CMD_DRAW_BLOCK_4X4 = 0x0B;
    private final int CMD_CLEAR_X = 0x0D;
    private final int CMD_CLEAR_Y = 0x0E;
    private final int CMD_DMA = 0x0F;

    // Register addresses
    private final int REG_STATUS = 0;
    private final int REG_CTRL1 = 1;
    private final int REG_CTRL2 = 2;
    private final int REG_CSIZE = 3;
    private final int REG_DELTAX = 5;
    private final int REG_DELTAY = 7;
    private final int REG_X_MSB = 8;
    private final int REG_X_LSB = 9;
    private final int REG_Y_MSB = 10;
    private final int REG_Y_LSB = 11;

    /**
     * Write port communication interface
     * 
     * @param offset
     *            offset
     * @param value
     *            16-bit
     */
    public void writeWord(final int offset, final int value) {
	// A word write covers a register pair: the high byte goes to offset and the low byte to offset
	// + 1, so offset must be 0-14. At offset 0 the high byte is a command and runs at once, and
	// the low byte lands in control register 1. Example: 0x0403 clears the screen and sets CTRL1
	// to 0x03.
	if (offset == 0) {
	    // CPU-AB 13: CPU high byte
	    writeGDP64Reg0((value >> 8) & 0xFF);
	} else {
	    regs[offset] = (byte) ((value >> 8) & 0xFF); // high byte
	}
	regs[offset + 1] = (byte) (value & 0xFF); // low byte
    }

    /**
     * Write port communication interface (32-bit unsupported at the moment)
     * 
     * @param offset
     *            offset
     * @param value
     *            32-bit
     */
    public void writeLong(final int offset, final int value) {
	// Only logs the offset; nothing is stored.
	System.err.println("GDP.writeLong() " + offset);
    }

    /**
     * Read port communication interface
     * 
     * @param offset
     *            offset
     * @return 16-bit
     */
    public int readWord(final int offset) {
	// Big-endian read of regs[offset] and regs[offset + 1], so offset must be 0-14. Offset 0
	// returns the raw status byte, without the flags readGDP64Reg0 adds.
	return ((regs[offset] & 0xFF) << 8) | ((regs[offset + 1] & 0xFF));
    }

    /**
     * Read port communication interface (32-bit not supported at the moment)
     * 
     * @param offset
     *            offset
     * @return 32-bit
     */
    public int readLong(final int offset) {
	System.err.println("GDP.readLong() " + offset);
	return 0;
    }

    /**
     * Communication interface to GDP
     * 
     * @param value
     *            command value
     */
    public void writeGDP64Reg0(final int value) {
	/**
	 * Test for character first
	 */
	if (value >= 0x20 & value <= 0x7F) {
	    /**
	     * Character
	     */
	    drawCharacter(value);
	} else if (value >= 0x80) {
	    /**
	     * Vector (short)
	     */
	    drawVectorShort(value);
	} else if (value >= 0x10 & value <= 0x17) {
	    /**
	     * Vector (long, variant 1)
	     */
	    drawVectorLongV1(value);
	} else if (value >= 0x18 & value <= 0x1F) {
	    /**
	     * Vector (long, variant 2)
	     */
	    drawVectorLongV2(value);
	} else {
	    // Codes 0x08, 0x09 and 0x0C, and any negative value, match no case and are ignored.
	    switch (value) {
	    case CMD_PEN_SELECTION: {
		regs[REG_CTRL1] |= CTRL1_PEN_ERASER;
		break;
	    }
	    case CMD_ERASER_SELECTION: {
		regs[REG_CTRL1] &= ~CTRL1_PEN_ERASER;
		break;
	    }
	    case CMD_PEN_ERASER_DOWN: {
		regs[REG_CTRL1] |= CTRL1_PENDOWN_PENUP;
		break;
	    }
	    case CMD_PEN_ERASER_UP: {
		regs[REG_CTRL1] &= ~CTRL1_PENDOWN_PENUP;
		break;
	    }
	    case CMD_CLEAR_SCREEN: {
		clearScreen();
		break;
	    }
	    case CMD_CLEAR_XY: {
		clearXREG();
		clearYREG();
		break;
	    }
	    case CMD_CLEAR_SCREEN_XY: {
		clearScreen();
		clearXREG();
		clearYREG();
		break;
	    }
	    case CMD_CLEAR_ALL: {
		clearScreen();
		clearREGS();
		break;
	    }
	    case CMD_DRAW_BLOCK_5X8: {
		drawRectangle();
		break;
	    }
	    case CMD_DRAW_BLOCK_4X4: {
		drawSquare();
		break;
	    }
	    case CMD_CLEAR_X: {
		clearXREG();
		break;
	    }
	    case CMD_CLEAR_Y: {
		clearYREG();
		break;
	    }
	    case CMD_DMA: {
		readBack();
		break;
	    }
	    }
	}
    }

    /**
     * Control register 1
     * 
     * @param value
     *            0-7F
     */
    public void writeGDP64Reg1(final int value) {
	// Bit 7 is dropped. Bits 0-3 are pen down, pen/eraser, high speed and cyclic, as in the CTRL1_
	// constants.
	regs[REG_CTRL1] = (byte) (value & 0x7F);
    }

    /**
     * Control register 2
     * 
     * @param value
     *            0-F
     */
    public void writeGDP64Reg2(final int value) {
	// Bits 0-1 hold the line type and bits 2-3 the orientation: tilted is 0x04 and vertical is
	// 0x08.
	regs[REG_CTRL2] = (byte) (value & 0x0F);
    }

    /**
     * Character size register
     * 
     * @param value
     *            0-FF
     */
    public void writeGDP64Reg3(final int value) {
	// The high nibble is the X scale and the low nibble the Y scale. Zero in either uses CSIZE0.
	regs[REG_CSIZE] = (byte) (value & 0xFF);
    }

    /**
     * Identifcation Code
     * 
     * @param value
     *            0-FF
     */
    public void writeGDP64Reg4(final int value) {
    }

    /**
     * DeltaX REG
     * 
     * @param value
     *            0-FF
     */
    public void writeGDP64Reg5(final int value) {
	regs[REG_DELTAX] = (byte) (value & 0xFF);
    }

    /**
     * DMA Count
     * 
     * @param value
     *            0-FFFF
     */
    public void writeGDP64Reg6(final int value) {
    }

    /**
     * DeltaY Register
     * 
     * @param value
     *            0-FF
     */
    public void writeGDP64Reg7(final int value) {
	regs[REG_DELTAY] = (byte) (value & 0xFF);
    }

    /**
     * XMSB Register
     * 
     * @param value
     *            0-F
     */
    public void writeGDP64Reg8(final int value) {
	// The X and Y MSB registers hold 4 bits, giving 12-bit coordinates 0-4095.
	regs[REG_X_MSB] = (byte) (value & 0x0F);
    }

    /**
     * XLSB Register
     * 
     * @param value
     *            0-FF
     */
    public void writeGDP64Reg9(final int value) {
	regs[REG_X_LSB] = (byte) (value & 0xFF);
    }

    /**
     * YMSB Register
     * 
     * @param value
     *            0-F
     */
    public void writeGDP64RegA(final int value) {
	regs[REG_Y_MSB] = (byte) (value & 0x0F);
    }

    /**
     * YLSB Register
     * 
     * @param value
     *            0-FF
     */
    public void writeGDP64RegB(final int value) {
	regs[REG_Y_LSB] = (byte) (value & 0xFF);
    }

    /**
     * Pen XMSB Register
     * 
     * @param value
     *            0-F
     */
    public void writeGDP64RegC(final int value) {
    }

    /**
     * Pen XLSB Register
     * 
     * @param value
     *            0-F
     */
    public void writeGDP64RegD(final int value) {
    }

    /**
     * DMA Address MSB Register
     * 
     * @param value
     *            0-FF
     */
    public void writeGDP64RegE(final int value) {
    }

    /**
     * DMA Address LSB Register
     * 
     * @param value
     *            0-FF
     */
    public void writeGDP64RegF(final int value) {
    }

    /**
     * Update status register with VBL start
     */
    public void vblStart() {
	// Bit 1 of the status register mirrors activeVBL and survives the masking in readGDP64Reg0.
	regs[REG_STATUS] |= 0x02;
	activeVBL = true;
    }

    /**
     * Update status register with VBL end
     */
    public void vblEnd() {
	regs[REG_STATUS] &= (~0x02);
	activeVBL = false;
    }

    /**
     * Active VBL?
     * @return true while the vertical blank is active
     */
    public boolean isVBL() {
	return activeVBL;
    }

    /**
     * Status Register
     * 
     * @return 0-F
     */
    public int readGDP64Reg0() {
	// The mask is stored back, so every read clears bits 4-7 of the status byte. Bits 0 and 2
	// always read as set, bit 1 reflects VBL, and bit 3 is set when X >= 512 or Y >= 256. Example:
	// X = 0x200 outside VBL reads 0x0D.
	regs[REG_STATUS] &= 0x0F;
	int val = regs[REG_STATUS] | 5; // Ready Flag + Pen Flag
	final boolean visible = (((regs[REG_X_MSB] << 8) | (regs[REG_X_LSB] & 0xFF)) < 512)
		&& (((regs[REG_Y_MSB] << 8) | (regs[REG_Y_LSB] & 0xFF)) < 256);
	if (visible) {
	    val &= 0xF7;
	} else {
	    val |= 0x08;
	}
	return val;
    }

    /**
     * Control Register 1
     * 
     * @return current register
     */
    public int readGDP64Reg1() {
	return regs[REG_CTRL1];
    }

    /**
     * Control Register 2
     * 
     * @return current register
     */
    public int readGDP64Reg2() {
	return regs[REG_CTRL2];
    }

    /**
     * Character Size
     * 
     * @return current register
     */
    public int readGDP64Reg3() {
	return regs[REG_CSIZE];
    }

    /**
     * Identification Number
     * 
     * @return current register
     */
    public int readGDP64Reg4() {
	return 0;
    }

    /**
     * DeltaX Register
     * 
     * @return current register
     */
    public int readGDP64Reg5() {
	return regs[REG_DELTAX];
    }

    /**
     * DMA Count Register
     * 
     * @return current register
     */
    public int readGDP64Reg6() {
	return 0;
    }

    /**
     * Delta Y Register
     * 
     * @return current register
     */
    public int readGDP64Reg7() {
	return regs[REG_DELTAY];
    }

    /**
     * XMSB Register
     * 
     * @return current register
     */
    public int readGDP64Reg8() {
	return regs[REG_X_MSB] & 0x0F;
    }

    /**
     * XLSB Register
     * 
     * @return current register
     */
    public int readGDP64Reg9() {
	return regs[REG_X_LSB];
    }

    /**
     * YMSB Register
     * 
     * @return current register
     */
    public int readGDP64RegA() {
	return regs[REG_Y_MSB] & 0x0F;
    }

    /**
     * YLSB Register
     * 
     * @return current register
     */
    public int readGDP64RegB() {
	return regs[REG_Y_LSB];
    }

    /**
     * Pen XMSB Register
     * 
     * @return current register
     */
    public int readGDP64RegC() {
	return 0;
    }

    /**
     * Pen XLSB Register
     * 
     * @return current register
     */
    public int readGDP64RegD() {
	return 0;
    }

    /**
     * DMA MSB Register
     * 
     * @return current register
     */
    public int readGDP64RegE() {
	return 0;
    }

    /**
     * DMA LSB Register
     * 
     * @return current register
     */
    public int readGDP64RegF() {
	return 0;
    }

    /**
     * Change DMA buffer and respective base buffer addresses
     * 
     * @param value
     *            selection page
     */
    public void writeGDP64Page(int value) {
	// Only the high nibble is kept as the page selection. Bit 0 is looked at separately below.
	page = (byte) (value & 0xF0);
	// Bits 4-5 pick one of four 16K read pages: a page value of 0x60 gives (0x60 & 0x30) << 10 =
	// 0x8000.
	baseRead = (page & 0x30) << 10; // read pages
	// Bits 6-7 pick the write page with the same 16K step: 0x60 & 0xC0 = 0x40, shifted by 8 gives
	// 0x4000. Read and write pages are chosen independently.
	baseWrite = (page & 0xC0) << 8; // write pages
	contentChanged = true;
	// change in HS mode, RWM information is written to lsb
	if(hsMode)
	    rmw = (byte) (value & 0x01);
    }

    /**
     * Read the page port
     * 
     * @return last DMA read back value in HS mode, otherwise 0
     */
    public int readGDP64Page() {
	// Outside HS mode this always returns 0, while dmavalue is kept.
	return hsMode ? this.dmavalue : 0;
    }

    /**
     * Get write bits 6-7 which indicate write page
     * 
     * @return 2-bit value
     */
    public int getWritePage() {
	return (page & 0xC0) >> 6;
    }

    /**
     * Get read bits 4-5 which indicate read page
     * 
     * @return 2-bit value
     */
    public int getReadPage() {
	return (page & 0x30) >> 4;
    }

    /**
     * Hold the last read field
     */
    private int dmavalue = 0;

    /**
     * Read the byte at the current pixel position (XY) in the current write
     * page and store that value on DMA
     */
    private void readBack() {
	// Read back uses the write page, not baseRead. dmavalue stays unchanged when XY is off screen.
	final int xpos = (regs[REG_X_MSB] & 0x0F) << 8 | (regs[REG_X_LSB] & 0xFF);
	final int ypos = (regs[REG_Y_MSB] & 0x0F) << 8 | (regs[REG_Y_LSB] & 0xFF);

	if (xpos < 512 & ypos < 256) {
	    // each line has 64 bytes and the number of rows depends on BASEWRITE
	    final int address = ((baseWrite + (64 * ypos)) + (xpos / 8)) & 0xffff;

	    // Much easier capture byte from address
	    dmavalue = display.get(address);
	}
    }

    /**
     * Write GDP 64-scroll register to display
     * 
     * @param value
     *            scroll register, bit 0 is ignored
     */
    public void writeGDP64Scroll(int value) {
	// Only even values are stored, e.g. 0x35 becomes 0x34.
	scroll = value & 0xFE;
    }

    /**
     * Scroll register?
     * 
     * @return always 255
     */
    public int readGDP64Scroll() {
	// Constant, whatever writeGDP64Scroll stored.
	return 255;
    }

    /**
     * Clear X registers
     */
    private void clearXREG() {
	regs[REG_X_MSB] = 0;
	regs[REG_X_LSB] = 0;
    }

    /**
     * Clear Y registers
     */
    private void clearYREG() {
	regs[REG_Y_MSB] = 0;
	regs[REG_Y_LSB] = 0;
    }

    /**
     * Clear the rest of the registers
     */
    private void clearREGS() {
	regs[REG_CTRL1] = 0;
	regs[REG_CTRL2] = 0;
	regs[REG_CSIZE] = 0;
	regs[REG_DELTAX] = 0;
	regs[REG_DELTAY] = 0;
    
	clearXREG();
	clearYREG();
    }
    
    /**
     * Clear Screen command
     */
    private void clearScreen() {
	// One page is 512 * 256 / 8 = 16384 bytes. With the highest write page at 0xC000, the last
	// cleared byte is 0xFFFF, so the loop never leaves the buffer.
	int maxAddr = baseWrite + (512 * 256 / 8) - 1;
	for (int addr = baseWrite; addr <= maxAddr; addr++) {
	    display.put(addr,(byte) 0);
	}
	contentChanged = true;
    }

    /**
     * Turns on pixel in XY with pen or eraser depending on pen or eraser
     * selection, down or up
     * 
     * @param xpos
     * @param ypos
     */
    private void drawPixel(int xpos, int ypos) {

	// Nothing is drawn unless pen-down (bit 0 of control register 1) is set. Bit 1 then chooses
	// pen (set) or eraser (clear).
	if ((regs[REG_CTRL1] & CTRL1_PENDOWN_PENUP) == CTRL1_PENDOWN_PENUP) {
	    final boolean cyclic = (regs[REG_CTRL1] & CTRL1_CYCLIC_MODE) == CTRL1_CYCLIC_MODE;
	    if (cyclic) {				
		// 512x256 cyclic printing mode on - wrap the coordinates
		xpos = Math.floorMod(xpos, 512);
		ypos = Math.floorMod(ypos, 256);
	    }

	    if ((xpos >= 0) & (ypos >= 0) & (xpos < 512) & (ypos < 256)) {
		// each line has 64 bytes and the number of rows depends on BASEWRITE
		int address = (((baseWrite + (64 * ypos)) + (xpos / 8)) & 0xffff);

		// Which bit offset in the byte?
		int bitpos = 7 - xpos % 8;

		// Read byte from address
		byte content = display.get(address);

		// Draw or delete
		if ((regs[REG_CTRL1] & CTRL1_PEN_ERASER) == CTRL1_PEN_ERASER) {
		    // With rmw set, the pen toggles each pixel instead of setting it, so drawing the same
		    // shape twice removes it. The eraser clears regardless of rmw.
		    if (rmw == 0)
			// Set bit at that position
			content |= (1 << bitpos);
		    else {
			// RMW (exclusive OR)
			if (((content & (1 << bitpos))) != 0) {
			    content &= (~(1 << bitpos));
			} else
			    content |= (1 << bitpos);
		    }
		} else
		    // Delete bit at that position
		    content &= (~(1 << bitpos));

		// Write to memory
		display.put(address, content);

		// Set only inside the range check, so pixels outside 512x256 never flag a refresh.
		contentChanged = true;
	    }
	}
    }

    /**
     * Bit layout of control register 1. drawPixel reads bits 0, 1 and 3, and the pen commands set
     * or clear bits 0 and 1.
     */
    private final byte CTRL1_PENDOWN_PENUP = (byte) 0x01;
    private final byte CTRL1_PEN_ERASER = (byte) 0x02;
    private final byte CTRL1_HIGHSPEED_MODE = (byte) 0x04;
    private final byte CTRL1_CYCLIC_MODE = (byte) 0x08;
    private final byte CTRL1_LIGHTPEN_IRQ = (byte) 0x10;
    private final byte CTRL1_VBL_IRQ = (byte) 0x20;
    private final byte CTRL1_READY_IRQ = (byte) 0x40;

    private final byte CTRL2_CHAR_LINETYPE = (byte) 0x03;
    private final byte CTRL2_CHAR_ORIENTATION = (byte) 0x0C;

    private final byte ORIENTATION_TILTED = (byte) 0x04;
    private final byte ORIENTATION_VERTICAL = (byte) 0x08;

    private final byte LINETYPE_CONTINUOUS = (byte) 0x00;
    @SuppressWarnings("unused")
    private final byte LINETYPE_DOTTED = (byte) 0x01;
    @SuppressWarnings("unused")
    private final byte LINETYPE_DASHED = (byte) 0x02;
    @SuppressWarnings("unused")
    private final byte LINETYPE_DOTTED_DASHED = (byte) 0x03;

    /**
     * Draw a character to the display
     * 
     * @param value
     */
    private void drawCharacter(int value) {

	int XPOS = (((regs[REG_X_MSB] & 0x0F) << 8) | (regs[REG_X_LSB] & 0xFF));
	int YPOS = (((regs[REG_Y_MSB] & 0x0F) << 8) | (regs[REG_Y_LSB] & 0xFF));

	int XSCALE = ((regs[REG_CSIZE] & 0xF0) >> 4);
	int YSCALE = ((regs[REG_CSIZE] & 0x0F) >> 0);
	// A zero size nibble means CSIZE0 cells, which is 16 unless changed through setCSize0.
	// Example: CSIZE 0x21 draws each glyph pixel 2 wide and 1 high.
	if (XSCALE == 0)
	    XSCALE = CSIZE0;
	if (YSCALE == 0)
	    YSCALE = CSIZE0;

	boolean vertical = ((regs[REG_CTRL2] & ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL);
	boolean tilted = ((regs[REG_CTRL2] & ORIENTATION_TILTED) == ORIENTATION_TILTED);
	
	// Eight bytes per glyph starting at 0x20, so 0x41 starts at (0x41 - 32) * 8 = 264 and 0x81 at
	// 776. Values outside 0x20-0x81 index past the table.
	int charsetaddr = (value - 32) << 3;
	// Row 7 of the glyph is drawn at YPOS and row 0 at YPOS + 7 * YSCALE, so the first table byte
	// lands at the largest Y.
	for (int row = 7; row >= 0; row--) {
	    byte c = charset[charsetaddr + row];
	    // Bit col of the row byte maps to X offset (4 - col) * XSCALE. Bit 4 is at XPOS, bit 0 is
	    // four cells right, and bit 5 is one cell left of XPOS.
	    for (int col = 5; col >= 0; col--) {
		boolean pix = ((c >> col) & 1) == 1;
		for (int xs = 0; xs < XSCALE; xs++) {
		    for (int ys = 0; ys < YSCALE; ys++) {
			int xpos = XPOS + XSCALE * (4 - col) + xs;
			int ypos = YPOS + YSCALE * (7 - row) + ys;
			if (pix)
			    drawPixel(xpos, ypos);
		    }
		}
	    }
	    // Tilt shifts each following row by one pixel after that row is drawn (X up, or Y down
	    // when vertical), so row 0 ends up 7 pixels off.
	    if (tilted) {
		if (vertical)
		    YPOS--;
		else
		    XPOS++;
	    }
	}
	// The loop shifted 8 times, so the 8 is taken back before advancing.
	if (tilted) {
	    if (vertical)
		YPOS += 8;
	    else
		XPOS -= 8;
	}
	// add +6 pixels to X
	XPOS += 6 * XSCALE;

	// Only X is written back, so each character advances along X by six cells, even in vertical
	// mode. Example: scale 2 moves from X=10 to X=22. Bits above 12 are dropped, so 4094 + 6 is
	// stored as 4.
	regs[REG_X_MSB] = (byte) ((XPOS & 0xF00) >> 8);
	regs[REG_X_LSB] = (byte) (XPOS & 0xFF);
    }

    /**
     * Block commands reuse the glyph path with the two table entries past 0x7F, so they scale,
     * tilt and advance the pen exactly like characters.
     */
    private void drawRectangle() {
	drawCharacter(0x80);
    }

    private void drawSquare() {
	drawCharacter(0x81);
    }

    // dirs_hor 0-7 calc
    private final int[] dirs_hor = new int[] { +1, +1, 0, -1, 0, +1, -1, -1 };
    /**
     * The index is the 3-bit direction: 0 is +X, 2 is +Y, 4 is -Y, 6 is -X, and odd values are
     * diagonals. Both tables must stay in step.
     */
    private final int[] dirs_ver = new int[] { 0, +1, +1, +1, -1, -1, 0, -1 };

    /**
     * Short vector: bits 0-2 give the direction, bits 3-4 the Y length and bits 5-6 the X length,
     * each 0-3. Example: 0xBA gives direction 2, deltay 3 and deltax 1, so X stays and Y grows by
     * 3. Each axis scales separately, so diagonals need not be 45 degrees. The stored position
     * keeps 12 bits per axis, so -1 becomes 4095.
     */
    private void drawVectorShort(int value) {

	int direction = value & 0x07;
	// get deltas
	int deltay = (value & 0x18) >> 3;
	int deltax = (value & 0x60) >> 5;

	// get current XY
	int x1 = ((regs[REG_X_MSB] & 0x0F) * 256) + (regs[REG_X_LSB] & 0xFF);
	int y1 = ((regs[REG_Y_MSB] & 0x0F) * 256) + (regs[REG_Y_LSB] & 0xFF);

	// calculate final XY and store in REG
	int x2 = x1 + (deltax * dirs_hor[direction]);
	int y2 = y1 + (deltay * dirs_ver[direction]);

	// draw pixels
	doVectorBresenham(x1, y1, x2, y2);

	// store new position
	regs[REG_X_MSB] = (byte) ((x2 >> 8) & 0x0F);
	regs[REG_X_LSB] = (byte) (x2 & 0xFF);
	regs[REG_Y_MSB] = (byte) ((y2 >> 8) & 0x0F);
	regs[REG_Y_LSB] = (byte) (y2 & 0xFF);
    }

    /**
     * Long vector for 0x10-0x17, using the full 8-bit DELTAX and DELTAY registers. With bit 0
     * clear only one axis moves: 0x10 is +X, 0x12 is +Y, 0x14 is -Y and 0x16 is -X.
     */
    private void drawVectorLongV1(int value) {

	// get current XY
	int x1 = ((regs[REG_X_MSB] & 0x0F) << 8) | (regs[REG_X_LSB] & 0xFF);
	int y1 = ((regs[REG_Y_MSB] & 0x0F) << 8) | (regs[REG_Y_LSB] & 0xFF);
	int x2;
	int y2;

	// get deltax
	int deltax = regs[REG_DELTAX] & 0xFF;
	int deltay = regs[REG_DELTAY] & 0xFF;

	// Example: 0x17 draws to (x1 - DX, y1 - DY), and 0x13 negates only DX.
	if ((value & 0x01) == 0x01) {
	    // bit 0 set: bits 1 and 2 select the signs of deltax and deltay
	    if ((value & 0x02) == 0x02)
		deltax = -deltax;
	    if ((value & 0x04) == 0x04)
		deltay = -deltay;
	    // final XY
	    x2 = x1 + deltax;
	    y2 = y1 + deltay;
	    // draw pixels
	    doVectorBresenham(x1, y1, x2, y2);
	} else {
	    // Other directions setup x2,y2
	    switch ((value & 0x06) >> 1) {
	    case 0: // horizontal, positive
		deltay = 0;
		break;
	    case 1: // vertical, positive
		deltax = 0;
		break;
	    case 2: // vertical, negative
		deltax = 0;
		deltay = -deltay;
		break;
	    case 3: // horizontal, negative
		deltay = 0;
		deltax = -deltax;
		break;
	    }
	    // final XY
	    x2 = x1 + deltax;
	    y2 = y1 + deltay;
	    // draw pixels
	    doVectorBresenham(x1, y1, x2, y2);
	}

	// store new position
	regs[REG_X_MSB] = (byte) ((x2 >> 8) & 0x0F);
	regs[REG_X_LSB] = (byte) (x2 & 0xFF);
	regs[REG_Y_MSB] = (byte) ((y2 >> 8) & 0x0F);
	regs[REG_Y_LSB] = (byte) (y2 & 0xFF);
    }

    /**
     * Long vector for 0x18-0x1F: a single length, the larger delta, is applied along the direction
     * table, so diagonals are always 45 degrees. Example: DX=10, DY=3 and direction 1 move by
     * (+10, +10).
     */
    private void drawVectorLongV2(int value) {

	// get length = max(deltax,deltay)
	int deltax = regs[REG_DELTAX] & 0xFF;
	int deltay = regs[REG_DELTAY] & 0xFF;
	int length = Math.max(deltax, deltay);

	// get current XY
	int x1 = ((regs[REG_X_MSB] & 0x0F) * 256) + (regs[REG_X_LSB] & 0xFF);
	int y1 = ((regs[REG_Y_MSB] & 0x0F) * 256) + (regs[REG_Y_LSB] & 0xFF);

	// get direction
	int direction = value & 0x07;

	// calculate final XY and store in REG
	int x2 = x1 + (length * dirs_hor[direction]);
	int y2 = y1 + (length * dirs_ver[direction]);

	// draw pixels
	doVectorBresenham(x1, y1, x2, y2);

	// store new position
	regs[REG_X_MSB] = (byte) ((x2 >> 8) & 0x0F);
	regs[REG_X_LSB] = (byte) (x2 & 0xFF);
	regs[REG_Y_MSB] = (byte) ((y2 >> 8) & 0x0F);
	regs[REG_Y_LSB] = (byte) (y2 & 0xFF);

    }

    /**
     * Draws both endpoints inclusive, max(dx, dy) + 1 pixels in all. Equal endpoints draw a single
     * pixel. Each pass steps X, Y or both by one toward the end point.
     */
    private void doVectorBresenham(int x1, int y1, int x2, int y2) {
	int dx = Math.abs(x2 - x1);
	int dy = Math.abs(y2 - y1);
	int sx = x1 < x2 ? 1 : -1;
	int sy = y1 < y2 ? 1 : -1;
	int err = dx - dy;

	while (true) {
	    drawPixel(x1, y1); // Draw current pixel

	    if (x1 == x2 && y1 == y2)
		break; // Reached end point

	    // Doubling err keeps the half-step test in integers.
	    int e2 = 2 * err;
	    if (e2 > -dy) {
		err -= dy;
		x1 += sx;
	    }
	    if (e2 < dx) {
		err += dx;
		y1 += sy;
	    }
	}
    }

    /**
     * Characters 0x20-0x7F plus the rectangle and square blocks, each as
     * eight rows of up to 6 pixels
     */
    private static final byte[] CHARSET_ORIGINAL = new byte[] { //
	    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // Address Hex 0x20 Space
	    0x04, 0x04, 0x04, 0x04, 0x04, 0x00, 0x04, 0x00, // Address Hex 0x21 !
	    0x0A, 0x0A, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, // Address Hex 0x22 "
	    0x0A, 0x1F, 0x0A, 0x1F, 0x0A, 0x00, 0x00, 0x00, // Address Hex 0x23 #
	    0x04, 0x0F, 0x14, 0x0E, 0x05, 0x1E, 0x04, 0x00, // Address Hex 0x24 $
	    0x18, 0x19, 0x02, 0x04, 0x08, 0x13, 0x03, 0x00, // Address Hex 0x25 %
	    0x0C, 0x12, 0x14, 0x08, 0x15, 0x12, 0x0D, 0x00, // Address Hex 0x26 &
	    0x06, 0x06, 0x02, 0x04, 0x00, 0x00, 0x00, 0x00, // Address Hex 0x27 '
	    0x02, 0x04, 0x08, 0x08, 0x08, 0x04, 0x02, 0x00, // Address Hex 0x28 (
	    0x08, 0x04, 0x02, 0x02, 0x02, 0x04, 0x08, 0x00, // Address Hex 0x29 )
	    0x04, 0x15, 0x0E, 0x1F, 0x0E, 0x15, 0x04, 0x00, // Address Hex 0x2A *
	    0x00, 0x04, 0x04, 0x1F, 0x04, 0x04, 0x00, 0x00, // Address Hex 0x2B +
	    0x00, 0x00, 0x00, 0x00, 0x06, 0x06, 0x02, 0x04, // Address Hex 0x2C ,
	    0x00, 0x00, 0x00, 0x1F, 0x00, 0x00, 0x00, 0x00, // Address Hex 0x2D -
	    0x00, 0x00, 0x00, 0x00, 0x00, 0x0C, 0x0C, 0x00, // Address Hex 0x2E .
	    0x00, 0x01, 0x02, 0x04, 0x08, 0x10, 0x00, 0x00, // Address Hex 0x2F /

	    0x0C, 0x12, 0x12, 0x12, 0x12, 0x12, 0x0C, 0x00, // Address Hex 0x30 0
	    0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x31 1
	    0x0E, 0x11, 0x01, 0x06, 0x08, 0x10, 0x1F, 0x00, // Address Hex 0x32 2
	    0x1F, 0x01, 0x02, 0x06, 0x01, 0x01, 0x1E, 0x00, // Address Hex 0x33 3
	    0x12, 0x12, 0x12, 0x1F, 0x02, 0x02, 0x02, 0x00, // Address Hex 0x34 4
	    0x1F, 0x10, 0x1E, 0x01, 0x01, 0x01, 0x1E, 0x00, // Address Hex 0x35 5
	    0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E, 0x00, // Address Hex 0x36 6
	    0x1F, 0x01, 0x02, 0x04, 0x08, 0x10, 0x10, 0x00, // Address Hex 0x37 7
	    0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E, 0x00, // Address Hex 0x38 8
	    0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C, 0x00, // Address Hex 0x39 9
	    0x00, 0x0C, 0x0C, 0x00, 0x0C, 0x0C, 0x00, 0x00, // Address Hex 0x3A :
	    0x00, 0x0C, 0x0C, 0x00, 0x0C, 0x0C, 0x04, 0x08, // Address Hex 0x3B ;
	    0x02, 0x04, 0x08, 0x10, 0x08, 0x04, 0x02, 0x00, // Address Hex 0x3C <
	    0x00, 0x00, 0x1F, 0x00, 0x1F, 0x00, 0x00, 0x00, // Address Hex 0x3D =
	    0x08, 0x04, 0x02, 0x01, 0x02, 0x04, 0x08, 0x00, // Address Hex 0x3E >
	    0x0E, 0x11, 0x01, 0x02, 0x04, 0x00, 0x04, 0x00, // Address Hex 0x3F ?

	    0x0E, 0x11, 0x17, 0x15, 0x17, 0x10, 0x0F, 0x00, // Address Hex 0x40 @
	    0x0E, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11, 0x00, // Address Hex 0x41 A
	    0x1E, 0x11, 0x11, 0x1E, 0x11, 0x11, 0x1E, 0x00, // Address Hex 0x42 B
	    0x0E, 0x11, 0x10, 0x10, 0x10, 0x11, 0x0E, 0x00, // Address Hex 0x43 C
	    0x1E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x1E, 0x00, // Address Hex 0x44 D
	    0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x1F, 0x00, // Address Hex 0x45 E
	    0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x10, 0x00, // Address Hex 0x46 F
	    0x0E, 0x11, 0x10, 0x17, 0x11, 0x11, 0x0F, 0x00, // Address Hex 0x47 G
	    0x11, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11, 0x00, // Address Hex 0x48 H
	    0x0E, 0x04, 0x04, 0x04, 0x04, 0x04, 0x0E, 0x00, // Address Hex 0x49 I
	    0x01, 0x01, 0x01, 0x01, 0x01, 0x11, 0x0E, 0x00, // Address Hex 0x4A J
	    0x11, 0x12, 0x14, 0x18, 0x14, 0x12, 0x11, 0x00, // Address Hex 0x4B K
	    0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x1F, 0x00, // Address Hex 0x4C L
	    0x11, 0x1B, 0x15, 0x15, 0x11, 0x11, 0x11, 0x00, // Address Hex 0x4D M
	    0x11, 0x19, 0x15, 0x13, 0x11, 0x11, 0x11, 0x00, // Address Hex 0x4E N
	    0x0E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E, 0x00, // Address Hex 0x4F O
	    0x1E, 0x11, 0x11, 0x1E, 0x10, 0x10, 0x10, 0x00, // Address Hex 0x50 P
	    0x0E, 0x11, 0x11, 0x11, 0x15, 0x12, 0x0D, 0x00, // Address Hex 0x51 Q
	    0x1E, 0x11, 0x11, 0x1E, 0x14, 0x12, 0x11, 0x00, // Address Hex 0x52 R
	    0x0E, 0x11, 0x10, 0x0E, 0x01, 0x11, 0x0E, 0x00, // Address Hex 0x53 S
	    0x1F, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x54 T
	    0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E, 0x00, // Address Hex 0x55 U
	    0x11, 0x11, 0x11, 0x11, 0x11, 0x0A, 0x04, 0x00, // Address Hex 0x56 V
	    0x11, 0x11, 0x11, 0x15, 0x15, 0x1B, 0x11, 0x00, // Address Hex 0x57 W
	    0x11, 0x11, 0x0A, 0x04, 0x0A, 0x11, 0x11, 0x00, // Address Hex 0x58 X
	    0x11, 0x11, 0x11, 0x0A, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x59 Y
	    0x1F, 0x01, 0x02, 0x04, 0x08, 0x10, 0x1F, 0x00, // Address Hex 0x5A Z

	    0x0E, 0x08, 0x08, 0x08, 0x08, 0x08, 0x0E, 0x00, // Address Hex 0x5B [
	    0x00, 0x10, 0x08, 0x04, 0x02, 0x01, 0x00, 0x00, // Address Hex 0x5C \
	    0x0E, 0x02, 0x02, 0x02, 0x02, 0x02, 0x0E, 0x00, // Address Hex 0x5D ]
	    0x04, 0x0E, 0x15, 0x04, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x5E ^
	    0x00, 0x04, 0x08, 0x1F, 0x08, 0x04, 0x00, 0x00, // Address Hex 0x5F
	                                                    // Underscore
	    0x0C, 0x0C, 0x08, 0x04, 0x00, 0x00, 0x00, 0x00, // Address Hex 0x60 `
	    0x00, 0x00, 0x0C, 0x02, 0x1E, 0x12, 0x1F, 0x00, // Address Hex 0x61 'a
	    0x08, 0x08, 0x0F, 0x09, 0x09, 0x09, 0x1E, 0x00, // Address Hex 0x62 'b
	    0x00, 0x00, 0x06, 0x09, 0x08, 0x08, 0x07, 0x00, // Address Hex 0x63 'c
	    0x02, 0x02, 0x0E, 0x12, 0x12, 0x12, 0x0F, 0x00, // Address Hex 0x64 'd
	    0x00, 0x00, 0x06, 0x09, 0x0E, 0x08, 0x07, 0x00, // Address Hex 0x65 'e
	    0x00, 0x03, 0x04, 0x0E, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x66 'f
	    0x00, 0x07, 0x09, 0x09, 0x07, 0x01, 0x01, 0x0E, // Address Hex 0x67 'g
	    0x08, 0x08, 0x0E, 0x09, 0x09, 0x09, 0x09, 0x00, // Address Hex 0x68 'h
	    0x00, 0x04, 0x00, 0x04, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x69 'i
	    0x00, 0x00, 0x02, 0x00, 0x02, 0x02, 0x0A, 0x04, // Address Hex 0x6A 'j
	    0x00, 0x08, 0x09, 0x0A, 0x0C, 0x0A, 0x09, 0x00, // Address Hex 0x6B 'k
	    0x00, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x06, 0x00, // Address Hex 0x6C 'l
	    0x00, 0x00, 0x1E, 0x15, 0x15, 0x15, 0x15, 0x00, // Address Hex 0x6D 'm
	    0x00, 0x00, 0x0E, 0x09, 0x09, 0x09, 0x09, 0x00, // Address Hex 0x6E 'n
	    0x00, 0x00, 0x06, 0x09, 0x09, 0x09, 0x06, 0x00, // Address Hex 0x6F 'o
	    0x00, 0x00, 0x0E, 0x09, 0x09, 0x0E, 0x08, 0x08, // Address Hex 0x70 'p
	    0x00, 0x00, 0x0E, 0x12, 0x12, 0x0E, 0x02, 0x03, // Address Hex 0x71 'q
	    0x00, 0x00, 0x0B, 0x0C, 0x08, 0x08, 0x08, 0x00, // Address Hex 0x72 'r
	    0x00, 0x00, 0x07, 0x08, 0x06, 0x01, 0x0E, 0x00, // Address Hex 0x73 's
	    0x00, 0x04, 0x0E, 0x04, 0x04, 0x05, 0x02, 0x00, // Address Hex 0x74 't
	    0x00, 0x00, 0x12, 0x12, 0x12, 0x12, 0x0F, 0x00, // Address Hex 0x75 'u
	    0x00, 0x00, 0x11, 0x11, 0x0A, 0x0A, 0x04, 0x00, // Address Hex 0x76 'v
	    0x00, 0x00, 0x11, 0x11, 0x15, 0x15, 0x0A, 0x00, // Address Hex 0x77 'w
	    0x00, 0x00, 0x19, 0x06, 0x04, 0x0C, 0x13, 0x00, // Address Hex 0x78 'x
	    0x00, 0x00, 0x09, 0x09, 0x09, 0x07, 0x01, 0x03, // Address Hex 0x79 'y
	    0x00, 0x00, 0x0F, 0x02, 0x04, 0x08, 0x1E, 0x00, // Address Hex 0x7A 'z

	    // NONSTANDARD CHARACTERS, STROKES, OR FLOWCHART SYMBOLS
	    0x03, 0x04, 0x04, 0x08, 0x04, 0x04, 0x03, 0x00, // Address Hex 0x7B {
	    0x04, 0x04, 0x04, 0x00, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x7C |
	    0x0C, 0x02, 0x02, 0x01, 0x02, 0x02, 0x0C, 0x00, // Address Hex 0x7D }
	    0x00, 0x00, 0x00, 0x1F, 0x01, 0x01, 0x00, 0x00, // Address Hex
	                                                    // 0x7E Variant
	    0x15, 0x0A, 0x15, 0x0A, 0x15, 0x0A, 0x15, 0x00, // Address Hex
	                                                    // 0x7F Variant

	    0x1F, 0x1F, 0x1F, 0x1F, 0x1F, 0x1F, 0x1F, 0x1F, // Address Hex
	                                                    // 0x80 RECTANGLE
	    0x00, 0x00, 0x00, 0x00, 0x3F, 0x3F, 0x3F, 0x3F, // Address Hex 0x81
	                                                    // SQUARE
	};

    /**
     * Same layout as CHARSET_ORIGINAL: 98 glyphs of 8 bytes. Both tables must keep the same length
     * and order, because drawCharacter indexes them by (value - 32) * 8.
     */
    private static final byte[] CHARSET_OPTIMIZED = new byte[] { //
	    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // Address Hex 0x20 Space
	    0x04, 0x04, 0x04, 0x04, 0x04, 0x00, 0x04, 0x00, // Address Hex 0x21 !
	    0x0A, 0x0A, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, // Address Hex 0x22 "
	    0x0A, 0x1F, 0x0A, 0x1F, 0x0A, 0x00, 0x00, 0x00, // Address Hex 0x23 #
	    0x04, 0x0F, 0x14, 0x0E, 0x05, 0x1E, 0x04, 0x00, // Address Hex 0x24 $
	    0x18, 0x19, 0x02, 0x04, 0x08, 0x13, 0x03, 0x00, // Address Hex 0x25 %
	    0x0C, 0x12, 0x14, 0x08, 0x15, 0x12, 0x0D, 0x00, // Address Hex 0x26 &
	    0x06, 0x06, 0x02, 0x04, 0x00, 0x00, 0x00, 0x00, // Address Hex 0x27 '
	    0x02, 0x04, 0x08, 0x08, 0x08, 0x04, 0x02, 0x00, // Address Hex 0x28 (
	    0x08, 0x04, 0x02, 0x02, 0x02, 0x04, 0x08, 0x00, // Address Hex 0x29 )
	    0x04, 0x15, 0x0E, 0x1F, 0x0E, 0x15, 0x04, 0x00, // Address Hex 0x2A *
	    0x00, 0x04, 0x04, 0x1F, 0x04, 0x04, 0x00, 0x00, // Address Hex 0x2B +
	    0x00, 0x00, 0x00, 0x00, 0x06, 0x06, 0x02, 0x04, // Address Hex 0x2C ,
	    0x00, 0x00, 0x00, 0x1F, 0x00, 0x00, 0x00, 0x00, // Address Hex 0x2D -
	    0x00, 0x00, 0x00, 0x00, 0x00, 0x0C, 0x0C, 0x00, // Address Hex 0x2E .
	    0x00, 0x01, 0x02, 0x04, 0x08, 0x10, 0x00, 0x00, // Address Hex 0x2F /

	    0x0E, 0x11, 0x11, 0x15, 0x11, 0x11, 0x0E, 0x00, // Address Hex 0x30 0
	    0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x31 1
	    0x0E, 0x11, 0x01, 0x06, 0x08, 0x10, 0x1F, 0x00, // Address Hex 0x32 2
	    0x1F, 0x01, 0x02, 0x06, 0x01, 0x01, 0x1E, 0x00, // Address Hex 0x33 3
	    0x12, 0x12, 0x12, 0x1F, 0x02, 0x02, 0x02, 0x00, // Address Hex 0x34 4
	    0x1F, 0x10, 0x1E, 0x01, 0x01, 0x01, 0x1E, 0x00, // Address Hex 0x35 5
	    0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E, 0x00, // Address Hex 0x36 6
	    0x1F, 0x01, 0x02, 0x04, 0x08, 0x10, 0x10, 0x00, // Address Hex 0x37 7
	    0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E, 0x00, // Address Hex 0x38 8
	    0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C, 0x00, // Address Hex 0x39 9
	    0x00, 0x0C, 0x0C, 0x00, 0x0C, 0x0C, 0x00, 0x00, // Address Hex 0x3A :
	    0x00, 0x0C, 0x0C, 0x00, 0x0C, 0x0C, 0x04, 0x08, // Address Hex 0x3B ;
	    0x02, 0x04, 0x08, 0x10, 0x08, 0x04, 0x02, 0x00, // Address Hex 0x3C <
	    0x00, 0x00, 0x1F, 0x00, 0x1F, 0x00, 0x00, 0x00, // Address Hex 0x3D =
	    0x08, 0x04, 0x02, 0x01, 0x02, 0x04, 0x08, 0x00, // Address Hex 0x3E >
	    0x0E, 0x11, 0x01, 0x02, 0x04, 0x00, 0x04, 0x00, // Address Hex 0x3F ?

	    0x0E, 0x11, 0x17, 0x15, 0x17, 0x10, 0x0F, 0x00, // Address Hex 0x40 @
	    0x0E, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11, 0x00, // Address Hex 0x41 A
	    0x1E, 0x11, 0x11, 0x1E, 0x11, 0x11, 0x1E, 0x00, // Address Hex 0x42 B
	    0x0E, 0x11, 0x10, 0x10, 0x10, 0x11, 0x0E, 0x00, // Address Hex 0x43 C
	    0x1E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x1E, 0x00, // Address Hex 0x44 D
	    0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x1F, 0x00, // Address Hex 0x45 E
	    0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x10, 0x00, // Address Hex 0x46 F
	    0x0E, 0x11, 0x10, 0x17, 0x11, 0x11, 0x0F, 0x00, // Address Hex 0x47 G
	    0x11, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11, 0x00, // Address Hex 0x48 H
	    0x0E, 0x04, 0x04, 0x04, 0x04, 0x04, 0x0E, 0x00, // Address Hex 0x49 I
	    0x01, 0x01, 0x01, 0x01, 0x01, 0x11, 0x0E, 0x00, // Address Hex 0x4A J
	    0x11, 0x12, 0x14, 0x18, 0x14, 0x12, 0x11, 0x00, // Address Hex 0x4B K
	    0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x1F, 0x00, // Address Hex 0x4C L
	    0x11, 0x1B, 0x15, 0x15, 0x11, 0x11, 0x11, 0x00, // Address Hex 0x4D M
	    0x11, 0x19, 0x15, 0x13, 0x11, 0x11, 0x11, 0x00, // Address Hex 0x4E N
	    0x0E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E, 0x00, // Address Hex 0x4F O
	    0x1E, 0x11, 0x11, 0x1E, 0x10, 0x10, 0x10, 0x00, // Address Hex 0x50 P
	    0x0E, 0x11, 0x11, 0x11, 0x15, 0x12, 0x0D, 0x00, // Address Hex 0x51 Q
	    0x1E, 0x11, 0x11, 0x1E, 0x14, 0x12, 0x11, 0x00, // Address Hex 0x52 R
	    0x0E, 0x11, 0x10, 0x0E, 0x01, 0x11, 0x0E, 0x00, // Address Hex 0x53 S
	    0x1F, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x54 T
	    0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E, 0x00, // Address Hex 0x55 U
	    0x11, 0x11, 0x11, 0x11, 0x11, 0x0A, 0x04, 0x00, // Address Hex 0x56 V
	    0x11, 0x11, 0x11, 0x15, 0x15, 0x1B, 0x11, 0x00, // Address Hex 0x57 W
	    0x11, 0x11, 0x0A, 0x04, 0x0A, 0x11, 0x11, 0x00, // Address Hex 0x58 X
	    0x11, 0x11, 0x11, 0x0A, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x59 Y
	    0x1F, 0x01, 0x02, 0x04, 0x08, 0x10, 0x1F, 0x00, // Address Hex 0x5A Z

	    0x0E, 0x08, 0x08, 0x08, 0x08, 0x08, 0x0E, 0x00, // Address Hex 0x5B [
	    0x00, 0x10, 0x08, 0x04, 0x02, 0x01, 0x00, 0x00, // Address Hex 0x5C \
	    0x0E, 0x02, 0x02, 0x02, 0x02, 0x02, 0x0E, 0x00, // Address Hex 0x5D ]
	    0x04, 0x0A, 0x11, 0x00, 0x00, 0x00, 0x00, 0x00, // Address Hex 0x5E ^
	    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1F, // Address Hex 0x5F
	                                                    // Underscore
	    0x0C, 0x0C, 0x08, 0x04, 0x00, 0x00, 0x00, 0x00, // Address Hex 0x60 `
	    0x00, 0x00, 0x0C, 0x02, 0x0E, 0x12, 0x0D, 0x00, // Address Hex 0x61 'a
	    0x08, 0x08, 0x0E, 0x09, 0x09, 0x09, 0x0E, 0x00, // Address Hex 0x62 'b
	    0x00, 0x00, 0x06, 0x09, 0x08, 0x08, 0x07, 0x00, // Address Hex 0x63 'c
	    0x01, 0x01, 0x07, 0x09, 0x09, 0x09, 0x07, 0x00, // Address Hex 0x64 'd
	    0x00, 0x00, 0x06, 0x09, 0x0E, 0x08, 0x07, 0x00, // Address Hex 0x65 'e
	    0x03, 0x04, 0x04, 0x0E, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x66 'f
	    0x00, 0x00, 0x07, 0x09, 0x09, 0x07, 0x01, 0x0E, // Address Hex 0x67 'g
	    0x08, 0x08, 0x0E, 0x09, 0x09, 0x09, 0x09, 0x00, // Address Hex 0x68 'h
	    0x04, 0x00, 0x04, 0x04, 0x04, 0x04, 0x04, 0x00, // Address Hex 0x69 'i
	    0x02, 0x00, 0x02, 0x02, 0x02, 0x02, 0x0A, 0x04, // Address Hex 0x6A 'j
	    0x08, 0x08, 0x09, 0x0A, 0x0C, 0x0A, 0x09, 0x00, // Address Hex 0x6B 'k
	    0x04, 0x04, 0x04, 0x04, 0x04, 0x04, 0x02, 0x00, // Address Hex 0x6C 'l
	    0x00, 0x00, 0x1E, 0x15, 0x15, 0x15, 0x15, 0x00, // Address Hex 0x6D 'm
	    0x00, 0x00, 0x0E, 0x09, 0x09, 0x09, 0x09, 0x00, // Address Hex 0x6E 'n
	    0x00, 0x00, 0x06, 0x09, 0x09, 0x09, 0x06, 0x00, // Address Hex 0x6F 'o
	    0x00, 0x00, 0x0E, 0x09, 0x09, 0x0E, 0x08, 0x08, // Address Hex 0x70 'p
	    0x00, 0x00, 0x0E, 0x12, 0x12, 0x0E, 0x02, 0x02, // Address Hex 0x71 'q
	    0x00, 0x00, 0x0B, 0x0C, 0x08, 0x08, 0x08, 0x00, // Address Hex 0x72 'r
	    0x00, 0x00, 0x07, 0x08, 0x06, 0x01, 0x0E, 0x00, // Address Hex 0x73 's
	    0x04, 0x04, 0x0E, 0x04, 0x04, 0x04, 0x02, 0x00, // Address Hex 0x74 't
	    0x00, 0x00, 0x12, 0x12, 0x12, 0x12, 0x0F, 0x00, // Address Hex 0x75 'u
	    0x00, 0x00, 0x11, 0x11, 0x0A, 0x0A, 0x04, 0x00, // Address Hex 0x76 'v
	    0x00, 0x00, 0x11, 0x11, 0x15, 0x15, 0x0A, 0x00, // Address Hex 0x77 'w
	    0x00, 0x00, 0x19, 0x06, 0x04, 0x0C, 0x13, 0x00, // Address Hex 0x78 'x
	    0x00, 0x00, 0x09, 0x09, 0x09, 0x07, 0x01, 0x06, // Address Hex 0x79 'y
	    0x00, 0x00, 0x0F, 0x02, 0x04, 0x08, 0x1E, 0x00, // Address Hex 0x7A 'z

	    // NONSTANDARD CHARACTERS, STROKES, OR FLOWCHART SYMBOLS
	    0x03, 0x04, 0x04, 0x08, 0x04, 0x04, 0x03, 0x00, // Address Hex 0x7B {
	    0x04, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04, // Address Hex 0x7C |
	    0x0C, 0x02, 0x02, 0x01, 0x02, 0x02, 0x0C, 0x00, // Address Hex 0x7D }
	    0x0A, 0x14, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // Address Hex
	                                                    // 0x7E Variant
	    0x15, 0x0A, 0x15, 0x0A, 0x15, 0x0A, 0x15, 0x00, // Address Hex
	                                                    // 0x7F Variant

	    0x1F, 0x1F, 0x1F, 0x1F, 0x1F, 0x1F, 0x1F, 0x1F, // Address Hex
	                                                    // 0x80 RECTANGLE
	    0x00, 0x00, 0x00, 0x00, 0x3F, 0x3F, 0x3F, 0x3F  // Address Hex 0x81
	                                                    // SQUARE
    };
}
