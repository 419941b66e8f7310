/*
 * Wraps a jSerialComm serial port. The two-argument constructor sets the port to 8 data bits, no
 * parity and 1 stop bit at the given baud rate, opens it, and registers a listener that appends
 * each received byte to a FIFO queue. Callers check serialAvailable and then call serialReceive to
 * take bytes in arrival order. Both methods lock the same queue that the library's event thread
 * fills. Static helpers list the port names the system reports.
 */
package NKC.hardware;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.ArrayDeque;
import java.util.Queue;

public class SER_Port {

	private SerialPort serialPort;
	/**
	 * ArrayDeque is not thread-safe, so the listener and the reading methods all synchronize on
	 * this queue.
	 */
	private final Queue<Byte> receiveBuffer = new ArrayDeque<>();
	
	public SER_Port() {
	}

	public SER_Port(String portName) {
		serialPort = SerialPort.getCommPort(portName);
	}

	public SER_Port(String portName, int baudRate) {
		serialPort = SerialPort.getCommPort(portName);
        serialPort.setBaudRate(baudRate);
        serialPort.setNumDataBits(8);
        serialPort.setParity(SerialPort.NO_PARITY);
        serialPort.setNumStopBits(1);
        // A failed open only prints a message, and the listener is still added. serialSend then
        // reports that the port is closed.
        if (!serialPort.openPort()) {
            System.out.println("Port konnte nicht geöffnet werden.");
        }
        serialPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                // Only data-received events are requested, so each event's getReceivedData already
                // holds the bytes the library read.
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
	
    public void serialSend(byte[] data) {
        if (serialPort.isOpen()) {
            serialPort.writeBytes(data, data.length);
        } else {
            System.out.println("SER serialSend(): PORT IST NICHT GEÖFFNET !!!");
        }
    }

    public boolean serialAvailable() {
        synchronized (receiveBuffer) {
            return !receiveBuffer.isEmpty();
        }
    }

    /**
     * Returns the oldest queued byte. Callers should check serialAvailable first, because an empty
     * queue prints a message and has no byte to return.
     */
    public byte serialReceive() {
        synchronized (receiveBuffer) {
            if (receiveBuffer.isEmpty()) {
                System.out.println("SER serialReceive(): KEINE DATEN IM PUFFER !!!");
            }
            return receiveBuffer.poll();
        }
    }
    
    public void close() {
        if (serialPort.isOpen()) {
            serialPort.closePort();
        }
    }

	public static String[] getAvailablePorts() {
		SerialPort[] ports = SerialPort.getCommPorts();
		String[] portNames = new String[ports.length];
		for (int i = 0; i < ports.length; i++) {
			portNames[i] = ports[i].getSystemPortName();
		}
		return portNames;
	}

	public static void getPorts() {
		SerialPort[] ports = SerialPort.getCommPorts();

		// Zeige alle Ports mit getSystemPortName
		System.out.println("Alle Ports:");
		for (SerialPort port : ports) {
			System.out.println("- " + port.getSystemPortName());
		}

		// Filtert nur die passenden Ports heraus
		System.out.println("\nGefilterte Ports:");
		// Keeps names that contain "tty", do not contain "debug", and pass an open test. For
		// example, "tty.usbserial" prints as "usbserial".
		for (SerialPort port : ports) {
			if (port.getSystemPortName().contains("tty")                    
			    && !port.getSystemPortName().contains("debug")  
			    && testPort(port)) {
				
				System.out.println("- " + port.getSystemPortName().replace("tty.",""));
			}
		}
	}
	
	
	// Ein serieller Port, der von einem anderen Prozess belegt ist,
	// erscheint zwar in der Liste, wird hier aber per Öffnen geprüft.
	// Ergebnis ist true, wenn der getestete Port geöffnet werden kann, sonst false
	private static boolean testPort(SerialPort port) {
		// A port held by another process fails to open here. A port that opens is closed again
		// immediately.
		if (port.openPort()) {
			port.closePort();
			return true;
		}
		return false;
	}

	public static void main(String[] args) {
		getPorts();
	}
}
