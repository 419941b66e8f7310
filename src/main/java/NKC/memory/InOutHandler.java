/*
 * Maps an I/O port space of 256 or 65536 ports to per-port Address handlers. Each port number is
 * masked to the space size before lookup, and a port without a handler reads as 0 and ignores
 * writes.
 */
package NKC.memory;

public class InOutHandler implements InOutSpace {
	
	public Address[] iohandlers;
	private final int iosize;
	private final int iomask;
	
	public InOutHandler(int size) {
		// Any size other than 0x100 or 0x10000 leaves the mask and size at 0, which gives an empty
		// handler array.
		switch (size) {
			case 0x100:
				iomask = 0xff;
				iosize = size;
				break;
			case 0x10000:
				iomask = 0xffff;
				iosize = size;
				break;
			default:	// Fehler !
				iomask = 0;
				iosize = 0;
				System.err.println("IOSpace ERROR, unsupported size");
				break;
		}
		iohandlers = new Address[iosize];
	}
	
	public void setIO(int startaddr, MemoryHandler driver) {
		driver.register(startaddr & iomask);
	}

	public void reset() {}

	public int getStartAddress() {
		return 0;
	}

	public int getEndAddress() {
		return iosize;
	}

	public int size() {
		return iosize;
	}

	public int getMask() {
		return iomask;
	}

	public int inPort(int port) {
		// For example, port 0x1234 in a 0x100 space becomes 0x34. The result is cut to its low
		// byte.
		port &= iomask;
		int result=0;
		if (iohandlers[port] != null) result = iohandlers[port].getByte(port);	
		return result & 0xff;
	}

	public void outPort(int port, int value) {
		port &= iomask;
		if (iohandlers[port] != null) iohandlers[port].setByte(port, value);
	}
}
