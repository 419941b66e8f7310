package NKC.hardware;

import NKC.Constants;
import NKC.Controller;
import NKC.Hardware;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * FLO2 board
 * WD1793 compatible floppy controller with up to four drives, driven by polling.
 * Each drive holds an image file of raw sectors; its geometry follows from the file size.
 */
public class FLO2 implements Hardware {

    private int baseaddr;
    private final Controller controller;

    // STATUS BITS FLO2 (READ)
    private final int STATUS_BUSY = 1;
    private final int STATUS_DRQ = 2;               // type II and III commands
    private final int STATUS_TRACK0 = 4;            // type I commands
    private final int STATUS_RECORD_NOT_FOUND = 16;
    private final int STATUS_NOT_READY = 128;

    // SELECT REGISTER: bits 0..3 drive 0..3, bit 4 side
    private final int SELECT_DRIVES = 15;
    private final int SELECT_SIDE = 16;

    // TRANSFER MODES of the running command
    private final int MODE_NONE = 0;
    private final int MODE_READ = 1;
    private final int MODE_WRITE = 2;
    private final int MODE_READ_ADDRESS = 3;
    private final int MODE_WRITE_TRACK = 4;

    /**
     * An image in a drive with the geometry taken from its size.
     */
    private static class Disk {
        File file;
        byte[] data;
        int tracks;
        int sides;
        int sectorsPerTrack;
        int sectorSize;
        // bytes a Write Track command takes for one track
        int trackBytes;
    }

    private final Disk[] disks = new Disk[4];

    public FLO2(Controller control) {
        this.controller = control;
        reset();
    }

    /**
     * Loads an image into a drive. The path is relative to the user data folder. Images of an
     * unknown size are not loaded and the drive keeps what it had.
     */
    public void loadFile(String path, int drive) {
        File file = new File(Controller.getUserHome() + File.separator + "NKCEmu" + File.separator + path);
        Disk disk = new Disk();
        try {
            disk.data = Files.readAllBytes(file.toPath());
        } catch (IOException ex) {
            System.err.println("FLO2: cannot read image " + file);
            return;
        }
        disk.file = file;
        switch (disk.data.length) {
            case 819200 :       // 80 tracks, 2 sides, 5 sectors of 1024 bytes
                disk.tracks = 80;
                disk.sides = 2;
                disk.sectorsPerTrack = 5;
                disk.sectorSize = 1024;
                disk.trackBytes = 6250;
                break;
            case 256256 :       // 77 tracks, 1 side, 26 sectors of 128 bytes
                disk.tracks = 77;
                disk.sides = 1;
                disk.sectorsPerTrack = 26;
                disk.sectorSize = 128;
                disk.trackBytes = 5208;
                break;
            default :
                System.err.println("FLO2: unknown image size " + disk.data.length + " of " + file);
                return;
        }
        disks[drive] = disk;
        if (Constants.DEBUG_FLOPPY) System.out.println("FLO2: drive " + drive + " <- " + file);
    }

    /**
     * File name of the image in a drive, null when the drive is empty.
     */
    public String getFileName(int drive) {
        return (disks[drive] == null) ? null : disks[drive].file.getName();
    }

    /**
     * The lowest drive selected in the select register, -1 when none is.
     */
    public int getSelectedDrive() {
        int drives = select & SELECT_DRIVES;
        return (drives == 0) ? -1 : Integer.numberOfTrailingZeros(drives);
    }

    public int getTrack() {
        return reg_track;
    }

    public int getSide() {
        return (select & SELECT_SIDE) >> 4;
    }

    // **************************************************************************************
    // REGISTERS

    private int reg_status;
    private int reg_track;
    private int reg_sector;
    private int reg_data;
    private int select;

    // +1 step in, -1 step out; the Step command repeats the last direction
    private int stepDirection;

    private int mode;
    private boolean multiple;
    private Disk disk;
    // transfer position and end in the image (or in idField for Read Address)
    private int pos;
    private int end;
    private final int[] idField = new int[6];

    public int readStatusRegister() {
        return reg_status;
    }

    public void writeCommandRegister(int data) {
        data &= 0xff;
        if (Constants.DEBUG_FLOPPY) System.out.printf("FLO2: command %02X drive %d track %d sector %d side %d%n", data, getSelectedDrive(), reg_track, reg_sector, getSide());
        mode = MODE_NONE;
        switch (data >> 4) {
            case 0x0 : reg_track = 0; break;                        // Restore
            case 0x1 : reg_track = reg_data; break;                 // Seek
            case 0x2, 0x3 : step(data, stepDirection); break;       // Step
            case 0x4, 0x5 : step(data, 1); break;                   // Step in
            case 0x6, 0x7 : step(data, -1); break;                  // Step out
            case 0x8, 0x9 : startSector(MODE_READ, data); break;    // Read sector
            case 0xA, 0xB : startSector(MODE_WRITE, data); break;   // Write sector
            case 0xC : readAddress(); break;                        // Read address
            case 0xD : break;                                       // Force interrupt
            case 0xE : finish(0); break;                            // Read track: not modelled
            case 0xF : writeTrack(); break;                         // Write track
        }
        if (data < 0x80 || data >> 4 == 0xD) reg_status = typeOneStatus();
        updateFrame();
    }

    public int readTrackRegister() {
        return reg_track;
    }

    public void writeTrackRegister(int data) {
        reg_track = data & 0xff;
        updateFrame();
    }

    public int readSectorRegister() {
        return reg_sector;
    }

    public void writeSectorRegister(int data) {
        reg_sector = data & 0xff;
    }

    /**
     * While a read runs, each read hands over the next byte; the last one ends the command.
     */
    public int readDataRegister() {
        if (mode == MODE_READ) {
            reg_data = disk.data[pos++] & 0xff;
            if (pos == end) nextSector();
        } else if (mode == MODE_READ_ADDRESS) {
            reg_data = idField[pos++];
            if (pos == end) finish(0);
        }
        return reg_data;
    }

    /**
     * While a write runs, each write takes the next byte; the last one ends the command and the
     * sector or track reaches the image file.
     */
    public void writeDataRegister(int data) {
        reg_data = data & 0xff;
        if (mode == MODE_WRITE) {
            disk.data[pos++] = (byte) reg_data;
            if (pos == end) {
                save(end - disk.sectorSize, disk.sectorSize);
                nextSector();
            }
        } else if (mode == MODE_WRITE_TRACK) {
            // The bytes (gaps, address marks, IDs) are only counted; the sectors are cleared.
            if (++pos == end) {
                int start = offset(disk, 1);
                int length = disk.sectorsPerTrack * disk.sectorSize;
                Arrays.fill(disk.data, start, start + length, (byte) 0xE5);
                save(start, length);
                finish(0);
            }
        }
    }

    /**
     * Bits 0..3 select drive 0..3, bit 4 the side.
     */
    public void writeSelectRegister(int data) {
        select = data & 0xff;
        updateFrame();
    }

    // **************************************************************************************
    // COMMANDS

    private void step(int command, int direction) {
        stepDirection = direction;
        // bit 4 (u) updates the track register
        if ((command & 0x10) != 0) reg_track = (reg_track + direction) & 0xff;
    }

    private int typeOneStatus() {
        int status = (reg_track == 0) ? STATUS_TRACK0 : 0;
        if (selectedDisk() == null) status |= STATUS_NOT_READY;
        return status;
    }

    /**
     * Read or Write sector; bit 4 of the command (m) goes on with the following sectors.
     */
    private void startSector(int newMode, int command) {
        multiple = (command & 0x10) != 0;
        if (checkSector(reg_sector)) begin(newMode, offset(disk, reg_sector), disk.sectorSize);
    }

    /**
     * After a sector, a multiple command goes on with the next one until there is none left,
     * which ends it with record not found.
     */
    private void nextSector() {
        if (multiple) {
            reg_sector = (reg_sector + 1) & 0xff;
            startSector(mode, 0x10);
        } else {
            finish(0);
        }
    }

    /**
     * Hands over the ID field of sector 1 of the track under the head; the sector register gets
     * the track.
     */
    private void readAddress() {
        if (!checkSector(1)) return;
        idField[0] = reg_track;
        idField[1] = getSide();
        idField[2] = 1;
        idField[3] = Integer.numberOfTrailingZeros(disk.sectorSize) - 7;   // 128 bytes = 0 .. 1024 bytes = 3
        reg_sector = reg_track;
        begin(MODE_READ_ADDRESS, 0, idField.length);
    }

    private void writeTrack() {
        if (checkSector(1)) begin(MODE_WRITE_TRACK, 0, disk.trackBytes);
    }

    /**
     * Sets disk to the selected drive's image and tells whether the sector is on it; if not,
     * the command ends with not ready or record not found.
     */
    private boolean checkSector(int sector) {
        disk = selectedDisk();
        if (disk == null) {
            finish(STATUS_NOT_READY);
            return false;
        }
        if (reg_track >= disk.tracks || getSide() >= disk.sides || sector < 1 || sector > disk.sectorsPerTrack) {
            finish(STATUS_RECORD_NOT_FOUND);
            return false;
        }
        return true;
    }

    private void begin(int newMode, int start, int length) {
        mode = newMode;
        pos = start;
        end = start + length;
        reg_status = STATUS_BUSY | STATUS_DRQ;
    }

    private void finish(int status) {
        mode = MODE_NONE;
        reg_status = status;
    }

    private Disk selectedDisk() {
        int drive = getSelectedDrive();
        return (drive < 0) ? null : disks[drive];
    }

    /**
     * Sector n (from 1) of the current track and side lies at
     * ((track * sides + side) * sectorsPerTrack + n - 1) * sectorSize.
     */
    private int offset(Disk d, int sector) {
        return ((reg_track * d.sides + getSide()) * d.sectorsPerTrack + sector - 1) * d.sectorSize;
    }

    private void save(int start, int length) {
        try (RandomAccessFile raf = new RandomAccessFile(disk.file, "rw")) {
            raf.seek(start);
            raf.write(disk.data, start, length);
        } catch (IOException ex) {
            System.err.println("FLO2: cannot write image " + disk.file);
        }
    }

    private void updateFrame() {
        if (controller.FLO2_Frame != null) {
            controller.FLO2_Frame.updateDisplay();
        }
    }

    // **************************************************************************************
    // HARDWARE Interface
    @Override
    public void setBaseAddr(int baseaddr) {
        this.baseaddr = baseaddr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    /**
     * Deselects all drives and puts the head on track 0; the images stay in their drives.
     */
    @Override
    public final void reset() {
        mode = MODE_NONE;
        select = 0;
        reg_track = 0;
        reg_sector = 1;
        reg_data = 0;
        stepDirection = 1;
        reg_status = typeOneStatus();
        updateFrame();
    }
}
