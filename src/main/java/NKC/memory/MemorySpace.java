package NKC.memory;

import NKC.Controller;
import NKC.HexEdit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * Main memory plus a 32 KB boot memory that, while BANKBOOT is active, overlays the lower 32 KB of
 * every 64 KB window. Every access goes through a per-address handler.
 */
public class MemorySpace implements AddressSpace {

	/**
	 * Buffers, masks and the BANKBOOT flag are static, so a new MemorySpace replaces what
	 * getByteDirect, setByteDirect and getAddrMask use for all instances.
	 */
	private static ByteBuffer main;
	private static ByteBuffer boot;

	public Address[] mainhandlers; // handler, der jede Adresse mit Handlern
									// verwaltet
	public Address[] boothandlers;

	private final int mainsize, bootsize;

	private static int mainmask;
	private static int bootmask;

	// Label auf CODE und DATA Adressen
	public HashMap<Integer, Label> mainlabels;
	public HashMap<Integer, String> bootlabels;

	public enum LabelType {
		CODE, DATA
	}

	public class Label {
		private final int labelAddr;
		private final String labelName;
		private final LabelType labelType;
		
		// Label mit LabelType.CODE
		public Label(int addr, String name) {
			this.labelAddr = addr;
			this.labelName = name;
			this.labelType = LabelType.CODE;
		}

		// Für Label mit explizitem Type (z.B. aus Label-Files)
		public Label(int addr, String name, LabelType type) {
			this.labelAddr = addr;
			this.labelName = name;
			this.labelType = type;
		}

		public String getName() {
			return labelName;
		}

		public LabelType getType() {
			return labelType;
		}

		public int getAddr() {
			return labelAddr;
		}
	}

	// Ein Array mit Länge des gesamten Speichers, der für jede
	// Speicherzelle den Typ enthält.
	private final byte[] memtype; // Contains the Type of each Memory-Cell of
									// the AddressSpace

	public static final byte MEMTYPE_NONE = 0;
	public static final byte MEMTYPE_ROM = 1;
	public static final byte MEMTYPE_RAM = 2;
	public static final byte MEMTYPE_IO = 3;
	public static final byte MEMTYPE_EEPROM = 4;

	private static boolean bankboot_active = false;

	public MemorySpace(int sizeKb) {
		mainsize = sizeKb * 1024;
		// This works as a wrap-around mask only when sizeKb is a power of two, e.g. 1024 KB gives
		// 0xFFFFF.
		mainmask = mainsize - 1;
		main = ByteBuffer.allocateDirect(mainsize);

		bootsize = 32768;
		bootmask = bootsize - 1;
		boot = ByteBuffer.allocateDirect(bootsize);

		// Erzeuge Arrays jeweils für Handler und memtype.
		// ByteBuffer wurde bisher noch nicht beschrieben.
		mainhandlers = new Address[mainsize];
		boothandlers = new Address[bootsize];
		memtype = new byte[mainsize];

		// Jetzt jede Adresse mit dem Handler versehen der keinen Speicher
		// benutzt, um den "leeren Raum" zu belegen

		for (int addr = 0; addr < mainsize; addr++) {
			// Every address gets a TypeNONE handler, so the handler arrays never hold null and the
			// accessors index them without checking. memtype starts as all MEMTYPE_NONE.
			new TypeNONE(mainhandlers).register(addr);
		}

		for (int addr = 0; addr < bootsize; addr++) {
			new TypeNONE(boothandlers).register(addr);
		}
		
		// HashMap Labels auf CODE und DATA
		this.mainlabels = new HashMap<>();
		// HashMap Label auf BOOTROM Adressen
		this.bootlabels = new HashMap<>();
	}

	/**
	 * Not masked: the address must lie in 0..mainsize-1.
	 */
	public int getType(int address) {
		return memtype[address];
	}

	public static int getAddrMask() {
		return mainmask;
	}

	private boolean bankboot_loaded = false;

	/**
	 * Re-enables the overlay only after a boot ROM was loaded at address 0.
	 */
	public void resetBANKBOOT() {
		if (bankboot_loaded)
			activateBANKBOOT();
	}

	public void activateBANKBOOT() {
		bankboot_active = true;
	}

	public void deactivateBANKBOOT() {
		bankboot_active = false;
	}

	/**
	 * Ranges are inclusive at both ends and not bounds-checked.
	 */
	public final void setNONE(int startaddr, int endaddr) {
		for (int addr = startaddr; addr <= endaddr; addr++) {
			new TypeNONE(mainhandlers).register(addr);
			memtype[addr] = MEMTYPE_NONE;
		}
	}

	public final void setBootNONE(int startaddr, int endaddr) {
		for (int addr = startaddr; addr <= endaddr; addr++) {
			new TypeNONE(boothandlers).register(addr);
		}
	}

	public void setRAM(int startaddr, int endaddr) {
		// An overlong range is reported, but the part inside memory is still mapped.
		if (endaddr >= memtype.length) {
			System.err.println("MainMemorySpace: SetRAM exceeds memory size !!!");
		}
		for (int addr = startaddr; addr <= endaddr; addr++) {
			if (addr < memtype.length) {
				new TypeRAM(mainhandlers, main).register(addr); // Ein
																			// Handler
																			// für
																			// jede
																			// RAM
																			// Adresse
				memtype[addr] = MEMTYPE_RAM;
			}
		}
	}

	public void setBootRAM(int startaddr, int endaddr) {
		for (int addr = startaddr; addr <= endaddr; addr++)
			new TypeRAM(boothandlers, boot).register(addr); // Ein
																		// Handler
																		// für
																		// jede
																		// BOOTROM
																		// Adresse
	}

	public void setROM(int startaddr, int endaddr) {
		for (int addr = startaddr; addr <= endaddr; addr++) {
			new TypeROM(mainhandlers, main).register(addr);
			memtype[addr] = MEMTYPE_ROM; // Ein Handler für jede ROM Adresse
		}
	}
	
	public void setBootROM(int startaddr, int endaddr) {
	    for (int addr = startaddr; addr <= endaddr; addr++) {
	        new TypeROM(boothandlers, boot).register(addr);  // Handler pro Adresse
	    }
	}

	public void setIO(int startaddr, MemoryHandler driver) {
		driver.register(startaddr);
		// Die Register der Karte sind die Adressen, die jetzt keinen Speichertyp mehr haben
		for (int addr = 0; addr < mainsize; addr++)
			if (!(mainhandlers[addr] instanceof MemoryHandler))
				memtype[addr] = MEMTYPE_IO;
	}

	// Function for reading data from file and transfer it to Memory.
	public void setROM(int startaddr, int endaddr, String filename) {

		for (int addr = startaddr; addr <= endaddr; addr++) {
			new TypeROM(mainhandlers, main).register(addr);
			memtype[addr] = MEMTYPE_ROM;
		}
		String userHome = Controller.getUserHome();
		File file = new File(userHome + "/NKCEmu/ROMS/" + filename);

		try (FileInputStream fis = new FileInputStream(file)) {
			int content, address;
			// The non-short-circuit & reads one more byte after the range is full; the stream is
			// closed anyway. A shorter file leaves the rest of the range unchanged, and a longer
			// one is cut off at endaddr.
			for (address = startaddr; (((content = fis.read()) != -1) & (address <= endaddr)); address++)
				main.put(address, (byte) content);
		} catch (IOException e) { // Wenn ROM Datei nicht gefunden wurde, dann
									// Fehlermeldung.
			JOptionPane.showMessageDialog(null, "ROM file not found: " + filename);
			System.err.println("MainMemorySpace: Fehler beim Lesen von: " + filename);
		}
		
		// .LBL-File des gleichen Namens zu einem gewählten ROM lesen
		// Inhalt wird als MainLabel in MemorySpace hinterlegt
		
		if (filename.contains(".")) // Prüfen, ob ein Punkt (.) im Dateinamen existiert
			filename = filename.substring(0, filename.lastIndexOf('.')); // Entfernt die Endung ab dem letzten Punkt
		
		File lblfile = new File(userHome + "/NKCEmu/ROMS/" + filename + ".LBL");
		readLabelFile(lblfile);
	}

	public void setEEPROM(int startaddr, int endaddr, String filename) {
                // Speicherhandler für den EEPROM-Bereich initialisieren
		for (int addr = startaddr; addr <= endaddr; addr++) {
			new TypeEEPROM(mainhandlers, main).register(addr);
			memtype[addr] = MEMTYPE_EEPROM;
		}

		// Verzeichnis und Datei für den EEPROM auswählen
		String userHome = Controller.getUserHome();
		File file = new File(userHome + "/NKCEmu/EEPROMS/" + filename);

		// Übergebener Filename prüfen, gibt es ein File
		// Wenn nein, File erzeugen mit endaddr-startaddr 0xff Werten
		if (!file.exists()) {
			int i;
			int filelen;
			filelen = endaddr - startaddr + 1;
			try (FileOutputStream fos = new FileOutputStream(file)) {
				for (i = 0; i < filelen; i++) {
					fos.write(255);	
				}	
				fos.close();
			} catch (IOException e) {
				System.err.println("#### Fehler beim Schreiben von " + file.getName());
			}
		}	
		
		// EEPROM-Inhalt in den Speicher laden
		try (FileInputStream fis = new FileInputStream(file)) {
			int content, address;
			for (address = startaddr; (((content = fis.read()) != -1) & (address <= endaddr)); address++)
				main.put(address, (byte) content);
		} catch (IOException e) { 	// Wenn eine EEPRROM-Datei nicht gefunden
									// wurde, dann Fehlermeldung.
			JOptionPane.showMessageDialog(null, "EEPRROM file not found: " + filename);
			System.err.println("MainMemorySpace: Fehler beim Lesen von: " + filename);
		}

		// Die Datei einblenden, so dass jeder Schreibzugriff auf den EEPROM-Bereich sofort in ihr steht
		try (FileChannel fc = FileChannel.open(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			ByteBuffer image = fc.map(FileChannel.MapMode.READ_WRITE, 0, endaddr - startaddr + 1);
			for (int addr = startaddr; addr <= endaddr; addr++)
				((TypeEEPROM) mainhandlers[addr]).setFile(image, startaddr);
		} catch (IOException e) {
			System.err.println("MainMemorySpace: Fehler beim Schreiben von: " + filename);
		}
	}

	public void setBootROM(int startaddr, int endaddr, String filename) {
		for (int addr = startaddr; addr <= endaddr; addr++)
			new TypeROM(boothandlers, boot).register(addr);
		String userHome = Controller.getUserHome();
		File file = new File(userHome + "/NKCEmu/BOOT/" + filename);
		try (FileInputStream fis = new FileInputStream(file)) {
			int content, address;
			for (address = startaddr; (((content = fis.read()) != -1) & (address <= endaddr)); address++)
				boot.put(address, (byte) content);
		} catch (IOException e) { // Wenn eine ROM Datei nicht gefunden wurde,
									// dann Fehlermeldung.
			System.err.println("BootMemorySpace: Fehler beim Lesen von: " + filename);
			// Without its contents the boot memory is not laid over main memory.
			return;
		}

		// Nur wenn das Boot-ROM ab 0x0000 geladen wird, wird BANKBOOT in Betrieb genommen
		if (startaddr == 0)
			bankboot_loaded = true;
	}

	public void saveMEM(int start, int length, String filename) throws IOException {
		File file = new File(filename);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// Raw copy of the main buffer that bypasses handlers, bank and overlay. Write errors
			// reach the caller.
			for (int addr = start; addr < (start + length); addr++)
				fos.write(main.get(addr) & 0xff);
		}
	}

	public void loadMEM(int start, int length, String filename) throws IOException {
		File file = new File(filename);
		try (FileInputStream fis = new FileInputStream(file)) {
			int addr, content;
			for (addr = 0; (((content = fis.read()) != -1) & (addr < length)); addr++)
				main.put(start + addr, (byte) content);
			// When the file is shorter than length, the rest is filled with 0xFF, e.g. a 0x40-byte
			// file with length 0x100 leaves 0xC0 bytes of 0xFF.
			for (int address = start + addr; address < (start + length); address++)
				main.put(address, (byte) 0xff);
		}
	}

	/**
	 * The 68000 NOP is the word 0x4E71, so times counts instructions: 3 patches 6 bytes.
	 */
	public void patchNOPMain68K(int address, int times) {
		for (int i = 0; i < times; i++) {
			main.put(address + i * 2, (byte) 0x4e);
			main.put(address + i * 2 + 1, (byte) 0x71);
		}
	}

	public void patchNOPMainZ80(int address, int times) {
		for (int i = 0; i < times; i++) {
			main.put(address + i, (byte) 0x00);
		}
	}

	public void patchByte(int address, int value) {
		main.put(address, (byte) (value & 0xff));
	}

	public void patchWord(int address, int value) {
		// Big-endian, high byte first: 0x1234 puts 0x12 at address and 0x34 at address + 1.
		main.put(address, (byte) ((value & 0xff00) >> 8));
		main.put(address + 1, (byte) (value & 0xff));
	}

	public void patchLong(int address, int value) {
		// The shift is signed, but the byte cast keeps only the low 8 bits, so the stored byte is
		// still right.
		main.put(address, (byte) ((value & 0xff000000) >> 24));
		main.put(address + 1, (byte) ((value & 0xff0000) >> 16));
		main.put(address + 2, (byte) ((value & 0xff00) >> 8));
		main.put(address + 3, (byte) (value & 0xff));
	}

	public void patchNOPBoot68K(int address, int times) {
		for (int i = 0; i < times; i++) {
			boot.put(address + i * 2, (byte) 0x4e);
			boot.put(address + i * 2 + 1, (byte) 0x71);
		}
	}

	public void patchNOPBootZ80(int address, int times) {
		for (int i = 0; i < times; i++) {
			boot.put(address + i, (byte) 0x00);
		}
	}

	public void patchByteBoot(int address, int value) {
		boot.put(address, (byte) (value & 0xff));
	}

	public void patchWordBoot(int address, int value) {
		boot.put(address, (byte) ((value & 0xff00) >> 8));
		boot.put(address + 1, (byte) (value & 0xff));
	}

	public void patchLongBoot(int address, int value) {
		boot.put(address, (byte) ((value & 0xff000000) >> 24));
		boot.put(address + 1, (byte) ((value & 0xff0000) >> 16));
		boot.put(address + 2, (byte) ((value & 0xff00) >> 8));
		boot.put(address + 3, (byte) (value & 0xff));
	}

	public void reset() {
	}

	// Statische Methode zum Lesen eines Bytes von einer Main-Memory-Adresse
	// ohne Typenunterschidung
	public static int getByteDirect(int addr) {
		// Masked to the main size, but ignores bankbase, the boot overlay and the handlers.
		addr &= mainmask;
		return main.get(addr) & 0xff;
	}

	// Statische Methode zum Schreiben eines Bytes auf eine Main-Memory-Adresse
	// ohne Typenunterschidung
	public static void setByteDirect(int addr, int value) {
		addr &= mainmask;
		main.put(addr, (byte) (value & 0xff));
	}

	private int bankbase = 0;

	/**
	 * Bank 0..15 selects a 64 KB offset that is added before masking, e.g. bank 3 gives 0x30000.
	 * With less than 1 MB of main memory, high banks wrap.
	 */
	public void setBank(int bank) {	bankbase = (bank & 0x0f) << 16;}

	public int getStartAddress() {
		return 0;
	}

	public int getEndAddress() {
		return mainsize;
	}

	public int readByte(int addr) {
		// Memory-Handler bestimmen ....
		if (bankboot_active & ((addr & 0xffff) <= 32767)) {
			addr = (addr & bootmask);
			// .... und lesen
			return boothandlers[addr].getByte(addr) & 0xff;
		}
		// .... und lesen
		addr = (addr + bankbase) & mainmask;
		return mainhandlers[addr].getByte(addr) & 0xff;
	}

	public int readWord(int addr) {
		if (bankboot_active & ((addr & 0xffff) <= 32766)) {
			addr = (addr & bootmask);
			return boothandlers[addr].getWord(addr) & 0xffff;
		}
		addr = (addr + bankbase) & mainmask;
		return mainhandlers[addr].getWord(addr) & 0xffff;
	}

	public int readLong(int addr) {
		if (bankboot_active & ((addr & 0xffff) <= 32764)) {
			addr = (addr & bootmask);
			return boothandlers[addr].getLong(addr);
		}
		addr = (addr + bankbase) & mainmask;
		return mainhandlers[addr].getLong(addr);
	}

	public void writeByte(int addr, int value) {
			if (bankboot_active & ((addr & 0xffff) <= 32767)) {
				addr = (addr & bootmask);
				boothandlers[addr].setByte(addr, value);
			} else {
				addr = (addr + bankbase) & mainmask;
			    mainhandlers[addr].setByte(addr, value);
				// HexEdit-Fenster, wenn geöffnet, ein Byte schreiben
				// Der untere Code wird nur ausgeführt, wenn das HexEdit-Fenster geöffnet ist.
				// Die Methode HexEditVisible() stellt fest, ob HexEdit->visible ist
				if (Controller.HexEditVisible()) {
				   HexEdit.writeByte(addr, value);
				}
			}
	}

	public void writeWord(int addr, int value) {
		if (bankboot_active & ((addr & 0xffff) <= 32766)) {
			addr = (addr & bootmask);
			boothandlers[addr].setWord(addr, value);
		} else {
			addr = (addr + bankbase) & mainmask;
			mainhandlers[addr].setWord(addr, value);
			if (Controller.HexEditVisible()) {
			   HexEdit.writeWord(addr, value);
				}
		}
	}

	public void writeLong(int addr, int value) {
		if (bankboot_active & ((addr & 0xffff) <= 32764)) {
			addr = (addr & bootmask);
			boothandlers[addr].setLong(addr, value);
		} else {
			addr = (addr + bankbase) & mainmask;
			mainhandlers[addr].setLong(addr, value);
			if (Controller.HexEditVisible()) {
				   HexEdit.writeLong(addr, value);
					}
		}
	}

	// Funktionen für den internen Emulator-Gebrauch
	public int internalReadByte(int addr) {
		return readByte(addr);
	}

	public int internalReadWord(int addr) {
		return readWord(addr);
	}

	public int internalReadLong(int addr) {
		return readLong(addr);
	}

	public void internalWriteByte(int addr, int value) {
		writeByte(addr, value);
	}

	public void internalWriteWord(int addr, int value) {
		writeWord(addr, value);
	}

	public void internalWriteLong(int addr, int value) {
		writeLong(addr, value);
	}

	public int size() {
		return mainsize;
	}

// Label Methoden
	
	@Override
	public void addLabel(int addr, String label) {
		// The first label for an address wins here. replaceLabel and label files overwrite.
		if (this.mainlabels.containsKey(addr)) {
			return;
		}
		this.mainlabels.put(addr, new Label(addr, label));
	}

	public void replaceLabel(int addr, String label) {
		this.mainlabels.put(addr, new Label(addr, label));
	}
	
	public HashMap<Integer, Label> getLabels() {
		// Returns the live map, not a copy.
		return this.mainlabels;
	}

	// Sollte die gesuchte Adresse kein Label anbieten, wird null
	// zurückgegeben...
	@Override
	public String getLabel(int addr) {
		// While BANKBOOT is active only bootlabels are consulted, so main labels are hidden even
		// above 32 KB.
		if (bankboot_active) {
			return bootlabels.get(addr);
		} else {		
			Label label = mainlabels.get(addr);
			if (label != null) {
				return label.getName();
			}
			return null;		
		}
	}

	/**
	 * Each line is "address label [type]". Later lines overwrite earlier ones for the same
	 * address. Returns the number of labels stored.
	 */
	private int readLabelFile(File file) {
		// FileReader -- liest Zeichen in der Systemszeichencodierung
		// BufferedReader -- für gepufftes Lesen (effizienter)

		int lblcount = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				// Leere Zeilen und Kommentarzeilen überspringen
				if (line.trim().isEmpty() || line.trim().startsWith("*") || line.trim().startsWith("//")) {
					continue;
				}
				// Wenn die Zeile ein // enthält, dann wird alles danach verworfen
				if (line.contains("//")) {
					line = line.substring(0, line.indexOf("//")).trim(); // Nur
																			// den
																			// Teil
																			// bis
																			// zum
																			// //
																			// behalten
				}

				// Teile die Zeile nach whitespace auf (maximal 3 Teile)
				// Wenn die Zeile nur 2 Elemente enthält, wird per default
				// "CODE" genommen
				String[] parts = line.trim().split("\\s+", 3);
				for (int i = 0; i < parts.length; i++) {
					parts[i] = parts[i].trim();
				}
				String label;
				Integer addr;
				switch (parts.length) {
				case 2:
					// Nur Label und Adresse
					addr = StringToInteger(parts[0]);
					if (addr != null) {
						label = parts[1];
						Label lbl = new Label(addr, label); // Default
															// LabelType.CODE
						mainlabels.put(addr, lbl);
						lblcount++;
					}
					break;
				case 3:
					addr = StringToInteger(parts[0]);
					if (addr != null) {
						label = parts[1];
						String type = parts[2].toUpperCase();
						LabelType lt;
						switch (type) {
							case "DATA":
								lt = LabelType.DATA;
								break;
							case "CODE":
								lt = LabelType.CODE;
								break;
							default:
								lt = LabelType.CODE; // Unbekannter Typ wird als CODE behandelt
						}
						Label lbl = new Label(addr, label, lt);
						mainlabels.put(addr, lbl);
						lblcount++;
					}
					break;
				default:
					// nichts tun
					break;
				}
			}
		} catch (IOException e) {
			// Lässt sich die Datei nicht lesen, wird einfach nichts getan und die bisherige Anzahl zurückgegeben
		}
		return lblcount;
	}

	// Wandelt einen Hex-String (0x.., $.., ..h oder ohne Präfix) in einen Integer um,
	// oder liefert null, wenn der String keine gültige Zahl ist
	private Integer StringToInteger(String str) {

		try {
			// Als Long ohne Vorzeichen parsen, damit 32-bittige Hexwerte nicht überlaufen
			if (str.startsWith("0x") | str.startsWith("0X")) {
				// Parsing as long lets values up to 0xFFFFFFFF through. The int cast keeps the low
				// 32 bits, so "FFFF8000" becomes -32768.
				return (int) Long.parseLong(str.substring(2), 16);
			} else if (str.startsWith("$")) {
				return (int) Long.parseLong(str.substring(1), 16);
			} else if (str.endsWith("h") | str.endsWith("H")) {
				return (int) Long.parseLong(str.substring(0, str.length() - 1), 16);
			} else {
				// Strings without prefix or suffix are hex too: "1000" is 4096.
				return (int) Long.parseLong(str, 16);
			}
		} catch (NumberFormatException e) {
			// String ist kein Wert, der zu Int gewandelt werden kann
			return null;
		}
	}
}
