package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.awt.Font;
import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JTextArea;

/**
 * CENT board
 * Centronics printer port: the printed bytes are collected in a buffer that can be saved as text
 * or printed on the host's printer.
 */
public class CENT implements Hardware {

    private int baseaddr;
    private final Controller controller;

    // STATUS CENT (READ)
    private final int STATUS_READY = 0;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public CENT(Controller control) {
        this.controller = control;
    }

    public int getBufferSize() {
        return buffer.size();
    }

    /**
     * Writes the buffer's bytes as they were printed, line ends included.
     */
    public void saveText(File file) {
        try {
            Files.write(file.toPath(), buffer.toByteArray());
        } catch (IOException ex) {
            System.err.println("CENT: Save print buffer failed");
        }
    }

    public void clearBuffer() {
        buffer.reset();
        updateDisplay();
    }

    /**
     * Prints the buffer's text through Java's print service; the print dialog picks the printer.
     */
    public void printBuffer() {
        // CR LF and a lone CR both end a line.
        String text = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1)
                .replace("\r\n", "\n").replace('\r', '\n');
        JTextArea page = new JTextArea(text);
        page.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        try {
            page.print();
        } catch (PrinterException ex) {
            System.err.println("CENT: Print failed: " + ex);
        }
    }

    private void updateDisplay() {
        if (controller.CENT_Frame != null) {
            controller.CENT_Frame.updateDisplay();
        }
    }

    // **************************************************************************************
    // REGISTERS

    public void writeDataRegister(int data) {
        buffer.write(data);
        updateDisplay();
    }

    /**
     * The printer is always ready.
     */
    public int readStatusRegister() {
        return STATUS_READY;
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
     * A reset keeps what was printed.
     */
    @Override
    public void reset() {
    }
}
