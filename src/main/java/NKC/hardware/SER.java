/*
 * Emulates a serial interface board with four byte registers (data, status, command and control)
 * that the emulated CPU reads and writes. Bytes written by the CPU go either into in-memory
 * SEND/RECV queues or out through a host serial port opened with jSerialComm. Writes to the
 * control and command registers decode bit fields into cached settings, which setCommConfiguration
 * applies to the open port and getParameterString formats for the panel. Bytes arriving from the
 * host port are queued by a listener thread into receiveBuffer, under a lock on that queue, and
 * handed out one at a time by readDataRegister.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

/**
 * SER board
 * Serial port host side.
 * the "host" can be the internal buffer or an external host,
 * for example a real serial port of the PC.
 */
public class SER implements Hardware {
	
    public final static int DEFAULT_ADDR = -16;
    
	private int baseaddr;
	private final Controller controller;
	
	// STATUS BITS SER (READ)
    private final int STATUS_PARITY_BIT = 1;
    private final int STATUS_FRAMING_ERROR = 2;
    private final int STATUS_OVERFLOW_ERROR = 4;
    private final int STATUS_RCV_REG_FULL = 8;
    private final int STATUS_SEND_REG_EMPTY = 16;
    private final int STATUS_CARRIER_DETECT = 32;
    private final int STATUS_DATA_SET_READY = 64;
    private final int STATUS_INTERRUPT_BIT = 128;

    // BAUDRATES SER (SER.b0..3)
    private final int[] BAUD_RATES = new int[] {19200,50,75,110,135,150,300,600,
        1200,1800,2400,3600,4800,7200,9600,19200};
    // CONTROL SER
    private final int CONTROL_STOP_BITS = 128;
    /**
     * Bits 5-6 together; writeControlRegister maps the four patterns 0, 32, 64 and 96 to 8, 7, 6
     * and 5 data bits.
     */
    private final int CONTROL_DATA_BITS = 96;
    private final int CONTROL_CLOCK_SOURCE = 16;
    /**
     * Low four bits, used directly as an index into BAUD_RATES, so every value 0-15 has an entry;
     * indexes 0 and 15 both give 19200.
     */
    private final int CONTROL_BAUD_RATE = 15;
    // COMMAND SER
    private final int COMMAND_PARITY_MODE = 192;
    /**
     * Bit 5 enables parity, and bits 6-7 (mask 192) hold the mode 0-3; setCommConfiguration
     * ignores the mode while this bit is clear.
     */
    private final int COMMAND_PARITY_ENABLE = 32;
    private final int COMMAND_ECHO_MODE = 16;
    /**
     * Bits 2-3, stored shifted down as int_mode 0-3.
     */
    private final int COMMAND_INT_CONTROL = 12;
    private final int COMMAND_INT_ENABLE = 2;
    private final int COMMAND_DTR_MODE = 1;
    
    /**
     * These values double as item indexes of the panel's target dropdown, which lists only buffer
     * and serial, so DESTINATION_PRINTER is reached only by calling setDestination directly.
     */
    public final static int DESTINATION_BUFFER	= 0;
    public final static int DESTINATION_SERIAL	= 1;
    public final static int DESTINATION_PRINTER	= 2;
    
    private int destination;

	/**
	 * Null while no host port is selected; selectCommPort closes the previous port before
	 * replacing it.
	 */
	private SerialPort serialPort;

	/**
	 * destination is set before reset() so that the register writes inside reset see buffer mode
	 * and do not touch a host port. The queues declared further down already exist here, because
	 * all field initializers run before the constructor body.
	 */
	public SER(Controller control){
		this.controller = control;
		this.destination = DESTINATION_BUFFER;
		reset();
	}

	// data received from the external serial port
	private final Queue<Byte> receiveBuffer = new ArrayDeque<>();

    /**
     * INTERNAL BUFFERS
     * clear SEND and RECV buffers
     */
	public void clearBuffers() {
		// Only the internal SEND/RECV queues are emptied; bytes already received from the host
		// port into receiveBuffer stay.
		bufferRECV.clear();
		bufferSEND.clear();
	}

    /**
     * INTERNAL BUFFERS
     * Save SEND buffer to file
     */
	protected void saveSENDBuffer(File file) {
		// The SEND buffer is drained before the write; when the write fails, the bytes go back.
		int n = bufferSEND.size();
		// n is taken before polling, so the loop stops exactly at the end of the queue. Bytes come
		// out in FIFO order, so the file holds them in the order the CPU wrote them.
		byte[] data = new byte[n];
		for (int i=0; i<n; i++) {
			data[i] = bufferSEND.poll();
		}
		try {
			Files.write(file.toPath(), data);
		} catch (IOException ex) {
			System.err.println("SER: Save send buffer failed");
			// The queue was fully drained above, so re-appending in array order restores the
			// original contents and order.
			for (byte b : data) bufferSEND.offer(b);
		}
	}
	   
    /**
     * set the destination 
     * @param newdest
     */
    public void setDestination(int newdest) {
        // Re-selecting the current destination does nothing: the port list is not rebuilt and an
        // open port stays open.
        if (newdest == destination) return;
        destination = newdest;
        // KONFIGURATION
        if (destination == DESTINATION_SERIAL) {
            // The list and the dropdown are filled in the same order, with the null placeholder at
            // index 0, so a dropdown index can be passed straight to selectCommPort(int).
            this.getAvailableCommPorts();
            controller.SER_Frame.portDropdown.removeAllItems();
            for (SerialPort port : availablePorts) {
                if (port == null) {
                    controller.SER_Frame.portDropdown.addItem("< select port >");
                } else {
                    // Only the displayed text drops "tty."; the list keeps the full SerialPort.
                    controller.SER_Frame.portDropdown.addItem(port.getSystemPortName().replace("tty.", ""));
                }
            }
            controller.SER_Frame.portDropdown.setSelectedIndex(0);
            // Entry 0 is null, so switching to serial starts with no port open until the user
            // picks one.
            this.selectCommPort(availablePorts.get(0));
        }
        // Back on the buffer, the port in use is closed and given free.
        if (destination == DESTINATION_BUFFER) {
            this.selectCommPort(null);
        }
        if (destination == DESTINATION_PRINTER) {
            // printer output is not implemented
        }
    }
   
    /**
     * get the destination
     * @return
     */
    public int getDestination() {
        return destination;
    }
    
    /**
     * select the port for SER_DST_SERIAL
     * @param index of port
     * @return success
     */
    public boolean selectCommPort(int index) {
        // The dropdown reports -1 when nothing is selected, for example while it is being
        // refilled; that index is rejected instead of being used on the list.
        if (index < 0) return false;
        return selectCommPort(availablePorts.get(index));
    }

    /**
     * select the port for SER_DST_SERIAL
     * @param port
     * @return success
     */
    public boolean selectCommPort(SerialPort port) {
        // The old port is closed first, so switching ports does not leave the previous one open.
        if (this.serialPort != null) {
            this.serialPort.closePort();
        }
        if (port == null) {
            this.serialPort = null;
            return true;
        } else {
            this.serialPort = port;
            // When opening fails, serialPort still refers to the unopened port; serialSend then
            // sees isOpen() as false and drops bytes.
            if (!this.serialPort.openPort()) {
                System.out.println("Port konnte nicht geöffnet werden.");
                return false;
            }
            this.setCommConfiguration();       
            // The listener runs on jSerialComm's event thread rather than the emulation thread.
            // Every access to receiveBuffer, here and in serialAvailable and serialReceive,
            // therefore locks that queue.
            this.serialPort.addDataListener(new SerialPortDataListener() {
                @Override
                public int getListeningEvents() { 
                    return SerialPort.LISTENING_EVENT_DATA_RECEIVED; 
                }
                @Override
                public void serialEvent(SerialPortEvent event) {
                    if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_RECEIVED) {
                        byte[] newData = event.getReceivedData();
                        synchronized (receiveBuffer) {
                            for (byte b : newData) {
                                receiveBuffer.add(b);
                            }
                        }
                    }
                }
            });
        }
        return true;
    }
    
    /**
     * set the serial stuff after changes of the control registers
     */
    private void setCommConfiguration() {
        // Applies the fields decoded by writeControlRegister and writeCommandRegister. With no
        // port it only logs, and the fields are kept until selectCommPort applies them after
        // opening a port.
        if (this.serialPort != null) {
            this.serialPort.setBaudRate(baud_rate);
            this.serialPort.setNumDataBits(data_bits);
            this.serialPort.setNumStopBits(stop_bits);
            if (parity_enabled) {
                // parity_mode comes from two bits, so the four cases cover every possible value.
                switch (parity_mode) {
                    case 0 : this.serialPort.setParity(SerialPort.ODD_PARITY); break;       //  1
                    case 1 : this.serialPort.setParity(SerialPort.EVEN_PARITY); break;      //  2
                    case 2 : this.serialPort.setParity(SerialPort.MARK_PARITY); break;      //  3
                    case 3 : this.serialPort.setParity(SerialPort.SPACE_PARITY); break;     //  4
                } 
            } else {
                this.serialPort.setParity(SerialPort.NO_PARITY);
            }
            // FLOW CONTROL
            this.serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        } else {
            System.out.println("SER setCommConfiguration(): serialPort IS NULL !!!");
        }
    }

    /**
     * Formats baud rate, parity letter, data bits and stop bits; after reset() it yields
     * "9600,N,8,1".
     */
    public String getParameterString() {
        String par = "N";
        if (parity_enabled) {
            switch (parity_mode) {
                case 0 : par = "O"; break;
                case 1 : par = "E"; break;
                case 2 : par = "M"; break;
                case 3 : par = "S"; break;
            }
        }
        return String.format("%d,%s,%d,%d", this.baud_rate, par, this.data_bits, this.stop_bits);
    }    
    
    
    // **************************************************************************************
    // SUBTARGET EXTERNAL
    
    /*
     * HELPERS
     */

    private final ArrayList<SerialPort> availablePorts = new ArrayList<>();
    
    /**
     * Rebuilds availablePorts with null at index 0 as the "no port" choice. It then adds host
     * ports whose system name contains "tty" and none of the excluded words.
     */
    private void getAvailableCommPorts() {
        availablePorts.clear();
        availablePorts.add(null);
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            // remove the virtual and unused ports
            if (port.getSystemPortName().contains("tty") && 
                    !port.getSystemPortName().contains("debug") &&
                    !port.getSystemPortName().contains("Bluetooth") &&
                    !port.getSystemPortName().contains("soundcore")) {
                availablePorts.add(port);
            }
        }
    }

    /**
     * Probes a port by opening it and closing it at once; serialPort is not changed.
     */
    public boolean testPort(SerialPort port) {
        if(port.openPort()) {
            port.closePort();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Only replaces the reference: the previous port is not closed, and the new one is not opened
     * or configured and gets no data listener.
     */
    public void setPort(String portName) {
        serialPort = SerialPort.getCommPort(portName);
    }

    /**
     * Expects serialPort to have been set by setPort or selectCommPort.
     */
    public void openPort() {
        serialPort.openPort();
    }

    public void closePort() {
        if(serialPort.isOpen()) { 
            serialPort.closePort(); 
        }
    }

    public void serialSend(byte data) {
        byte[] send = {data};
        serialSend(send);
    }
    
    public void serialSend(byte[] data) {
        // Bytes written while no port is open are dropped after a console message.
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.writeBytes(data, data.length);
        } else {
            System.out.println("Port ist nicht geöffnet.");
        }
    }

    public boolean serialAvailable() {          // synced
        synchronized (receiveBuffer) {
            return !receiveBuffer.isEmpty();
        }
    }

    public byte serialReceive() {
        synchronized (receiveBuffer) {
            // An empty queue returns 0, which cannot be told apart from a received zero byte, so
            // callers should check serialAvailable first.
            if (receiveBuffer.isEmpty()) {
                System.out.println("Keine Daten im Puffer.");
                return 0;
            }
            return receiveBuffer.poll();
        }
    }
    
    /**
     * public INFO
     */
    public int getReceivedCount() {
        // Reports queue sizes, so reading RECV or saving SEND lowers them.
        return bufferRECV.size();
    }

    public int getSentCount() {
        return bufferSEND.size();
    }

    // **************************************************************************************
    // **************************************************************************************
    // **************************************************************************************
    // REGISTERS

    private int reg_control;
    /**
     * Decoded copies of the control register (baud_rate, stop_bits, data_bits) and the command
     * register (parity_mode through dtr_mode). They are rewritten on each register write and read
     * by setCommConfiguration and getParameterString.
     */
    private int baud_rate;
    private int stop_bits;
    private int data_bits;
    private int reg_command;
    private int parity_mode;
    private boolean parity_enabled;
    private boolean echo_mode;
    private boolean int_enabled;
    private int int_mode;
    private boolean dtr_mode;
    
    /**
     * Used in DESTINATION_BUFFER: SEND collects CPU output and RECV supplies CPU input.
     */
    private final Queue<Byte> bufferRECV = new ArrayDeque<>();
    private final Queue<Byte> bufferSEND = new ArrayDeque<>();
    
    private int recvCounter;
    private int sentCounter;
    
    public void writeControlRegister(int data) {
        // Worked example with reset()'s value 30: 30 & 15 = 14 gives 9600 baud, 30 & 128 = 0 gives
        // 1 stop bit, 30 & 96 = 0 gives 8 data bits, and 30 & 16 = 16 selects the internal clock,
        // so nothing is logged.
        reg_control = data & 0xff;
        // BAUD RATE, STOP AND DATA BITS
        baud_rate = BAUD_RATES[data & CONTROL_BAUD_RATE];
        // A set bit 7 stores 3 and a clear bit stores 1; the value goes to setNumStopBits
        // unchanged.
        switch (data & CONTROL_STOP_BITS) {
            case 0 : stop_bits = 1; break;
            case CONTROL_STOP_BITS : stop_bits = 3; break;
        }        
        switch (data & CONTROL_DATA_BITS) {
            case 0 : data_bits = 8; break;
            case 32 : data_bits = 7; break;
            case 64 : data_bits = 6; break;
            case 96 : data_bits = 5; break;
        }
        // CLOCK SOURCE
        if ((data & CONTROL_CLOCK_SOURCE) == 0) {           // 0 external clock
            System.out.println("SER writeControlRegister(): NOT SUPPORTED !!! external clock selected");
        }
        // A live port is reconfigured immediately; in buffer mode the settings are only kept.
        if (destination == DESTINATION_SERIAL) {
            this.setCommConfiguration();
        }
        // The null check lets this run before a panel is attached.
        if (controller.SER_Frame != null) {
            controller.SER_Frame.updateSerialParameters(); 
        }
    }
    public int readControlRegister() {
        return reg_control;
    }

    public void writeCommandRegister(int data) {
        reg_command = data & 0xff;
        // Worked example with reset()'s value 3: parity_mode 0, parity off, int_mode 0, echo off,
        // interrupts on (bit 1) and DTR on (bit 0).
        parity_mode = (reg_command & COMMAND_PARITY_MODE) >> 6;
        parity_enabled = ((reg_command & COMMAND_PARITY_ENABLE) == COMMAND_PARITY_ENABLE);
        int_mode = (reg_command & COMMAND_INT_CONTROL) >> 2;
        echo_mode = ((reg_command & COMMAND_ECHO_MODE) == COMMAND_ECHO_MODE);
        int_enabled = ((reg_command & COMMAND_INT_ENABLE) == COMMAND_INT_ENABLE);
        dtr_mode = ((reg_command & COMMAND_DTR_MODE) == COMMAND_DTR_MODE);
        
        if (destination == DESTINATION_SERIAL) {
            this.setCommConfiguration();
        }
        if (controller.SER_Frame != null) {
            controller.SER_Frame.updateSerialParameters(); 
        }
    }
    public int readCommandRegister() {
        return reg_command;
    }
    
    /**
     * The written value is ignored.
     */
    public void writeStatusRegister(int data) {
        // any write to the status register resets the device
        reset();
    }
    public int readStatusRegister() {
        int retval = 0;
        if (destination == DESTINATION_BUFFER) {
            // Buffer mode returns 3 while RECV is empty and 2 when it holds a byte; serial and
            // printer modes return 0.
            retval = (bufferRECV.isEmpty()) ? 3 : 2;
        } else if (destination == DESTINATION_SERIAL) {
            retval = 0;
        } else if (destination == DESTINATION_PRINTER) {
            retval = 0;
        }
        return retval;
    }
    
    public void writeDataRegister(int data) {
        // echo_mode is set before the test below, so in buffer mode every written byte is also
        // queued to RECV.
        echo_mode = true;
        if (controller.SER_Frame != null) controller.SER_Frame.activateLedSEND();
        if (destination == DESTINATION_BUFFER) {
            // The cast keeps the low 8 bits, so 0x141 is stored as 0x41.
            bufferSEND.offer((byte) data);
            sentCounter++;
            if (echo_mode) {
                bufferRECV.offer((byte) data);
                recvCounter++;
            }
        }
        if (destination == DESTINATION_SERIAL) {
            // In serial mode nothing goes into SEND, so getSentCount does not change.
            serialSend((byte) data);
            sentCounter++;
        }
        if (controller.SER_Frame != null) {
            controller.SER_Frame.updateCounters(); 
        }
    }
    public int readDataRegister() {
        if (controller.SER_Frame != null) controller.SER_Frame.activateLedRECV();
        // retval is a byte, so returning it sign-extends: a queued 0xC8 comes back as -56. An
        // empty RECV returns 0.
        byte retval = 0;
        if (destination == DESTINATION_BUFFER) {
            if(! bufferRECV.isEmpty()) {
                retval = bufferRECV.poll();
                if (controller.SER_Frame != null) {
                    controller.SER_Frame.updateCounters(); 
                }
            }
        }
        if (destination == DESTINATION_SERIAL) {
            // Serial mode returns before the buffer value is used, and serialReceive's byte is
            // sign-extended in the same way.
            return serialReceive();
        }
        return retval;
    }
    
    // **************************************************************************************
    // **************************************************************************************
    // **************************************************************************************
    // HARDWARE Interface
    @Override
    public void setBaseAddr(int baseaddr) {
        // Only stored here; SER_Driver keeps its own base address.
        this.baseaddr = baseaddr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    /***
     * HARDWARE
     */
    @Override
    public final void reset() {
        // Loads command 3 and control 30, giving 9600,N,8,1 as traced in the register writers,
        // then empties both internal queues. receiveBuffer from the host port is not cleared.
        writeCommandRegister(3);
        writeControlRegister(30);         
        sentCounter = 0;
        recvCounter = 0;
        bufferSEND.clear();
        bufferRECV.clear();
    }
}
