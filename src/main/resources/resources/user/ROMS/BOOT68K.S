| Boot ROM for a 68008 with 1 MB: clears the monitor, writes a greeting and then echoes the
| typed keys. Return starts a new line; below the last line the screen is cleared and the text
| starts at the top again.
|
| Build (Debian package binutils-m68k-linux-gnu):
|   m68k-linux-gnu-as -m68000 --register-prefix-optional -o BOOT68K.o BOOT68K.S
|   m68k-linux-gnu-ld -Ttext=0 -e 0 -o BOOT68K.elf BOOT68K.o
|   m68k-linux-gnu-objcopy -O binary -j .text BOOT68K.elf BOOT68K.BIN
|
| Loaded at address 0 (ROM 0x00000 0x03FFF); RAM above it up to 0xFFEFF holds the stack.

        .equ    GDP,    0xFFF70         | command / status register
        .equ    CTRL1,  0xFFF71
        .equ    CTRL2,  0xFFF72
        .equ    CSIZE,  0xFFF73
        .equ    XMSB,   0xFFF78
        .equ    XLSB,   0xFFF79
        .equ    YMSB,   0xFFF7A
        .equ    YLSB,   0xFFF7B
        .equ    PAGE,   0xFFF60         | read page bits 4-5, write page bits 6-7
        .equ    KEYDAT, 0xFFF68         | key with bit 7 clear, 0x80 when none
        .equ    KEYDIL, 0xFFF69         | reading drops the key

        .equ    STACK,  0xFFF00         | first push goes just below
        .equ    COLS,   85              | 6 pixels a character on 512 pixels
        .equ    LINEH,  10              | 8 pixels a character plus 2
        .equ    TOPY,   256-LINEH       | Y counts upwards from the bottom

        .text
        .long   STACK                   | reset SSP
        .long   start                   | reset PC

start:
        move.b  #0x00,PAGE              | show and write page 0
        bsr     gdpwait
        move.b  #0x03,CTRL1             | pen down, pen selected
        move.b  #0x00,CTRL2             | solid, upright characters
        move.b  #0x11,CSIZE             | 5x8 glyphs, scale 1
        bsr     home
        lea     greet(pc),a0
1:      move.b  (a0)+,d0
        beq.s   2f
        bsr     putc
        bra.s   1b
2:      bsr     newline

| Echo loop: wait for a key, take it, draw it.
loop:   move.b  KEYDAT,d0
        bmi.s   loop                    | bit 7 set: no key yet
        tst.b   KEYDIL                  | drop the key
        cmp.b   #0x0D,d0
        bne.s   1f
        bsr     newline
        bra.s   loop
1:      cmp.b   #0x20,d0                | other control codes are ignored
        bcs.s   loop
        bsr     putc
        bra.s   loop

| Clear the screen and put the pen at the start of the top line.
home:   bsr     gdpwait
        move.b  #0x04,GDP               | clear screen
        move.w  #TOPY,d7                | d7 = Y of the current line
        bra.s   cr

| Next line, or home below the last one.
newline:
        sub.w   #LINEH,d7
        bmi.s   home
| Carriage return: X = 0, Y = d7, column counter d6 = 0.
cr:     bsr     gdpwait
        move.b  #0x00,XMSB
        move.b  #0x00,XLSB
        move.w  d7,d1
        move.b  d1,YLSB
        lsr.w   #8,d1
        move.b  d1,YMSB
        moveq   #0,d6
        rts

| Draw the character in d0 at the pen; a full line wraps first. The chip moves X on.
putc:   cmp.w   #COLS,d6
        bcs.s   1f
        bsr     newline
1:      bsr     gdpwait
        move.b  d0,GDP
        addq.w  #1,d6
        rts

| Wait until the chip is ready (status bit 2).
gdpwait:
        btst    #2,GDP
        beq.s   gdpwait
        rts

greet:  .asciz  "68008 READY. Type something and press Return."
        .even
