package NKC;

/**
 * Gemeinsame Konstanten für den Emulator
 * 
 */

public class Constants {

	// Name der Applikation für Kommandozeile und Fenstertitel
	public static final String APPLICATION_NAME = "NKC Emulator";

	// Debugging-Ausgaben für die Startup-Behandlung
	public static final boolean DEBUG_STARTUP = false;
	/**
	 * These flags are compile-time constants. javac inlines them and drops branches guarded by
	 * false, so changing one means recompiling every class that reads it.
	 */
	public static final boolean DEBUG_FLOPPY = false;

	// Statische Keys für die Preferences
	public static final String PREFS_KEY_LASTCONFIG = "LastConfiguration";
	/**
	 * The string values are the stored preference names. Renaming a value makes settings saved
	 * under the old name unreachable.
	 */
	public static final String PREFS_KEY_LANGUAGE = "Language";
	
	public static final String PREFS_KEY_GDP_FIXED = "ScreenFixedBelowController";
	public static final String PREFS_KEY_GDP_TITLE = "ScreenWindowWithTitle";
	
	public static final String PREFS_KEY_USER_INIT = "UserFilesCopied";

	public static final String PREFS_KEY_SAVE_POSIS = "SaveWindowPositions";

	public static final String PREFS_KEY_USERFOLDER = "UserDataFolder";

	/**
	 * Positions come in X/Y pairs. Resizable windows add W/H, so a new window needs all of its
	 * keys.
	 */
	public static final String PREFS_POS_CONTROLLER_X = "WindowPositionControllerX";
	public static final String PREFS_POS_CONTROLLER_Y = "WindowPositionControllerY";
	public static final String PREFS_POS_MONITOR_X = "WindowPositionMonitorX";
	public static final String PREFS_POS_MONITOR_Y = "WindowPositionMonitorY";
	public static final String PREFS_POS_MONITOR_W = "WindowPositionMonitorW";
	public static final String PREFS_POS_MONITOR_H = "WindowPositionMonitorH";
	public static final String PREFS_POS_MEMMAP_X = "WindowPositionMemMapX";
	public static final String PREFS_POS_MEMMAP_Y = "WindowPositionMemMapY";
	public static final String PREFS_POS_HEXEDIT_X = "WindowPositionHexEditX";
	public static final String PREFS_POS_HEXEDIT_Y = "WindowPositionHexEditY";
	public static final String PREFS_POS_HEXEDIT_W = "WindowPositionHexEditW";
	public static final String PREFS_POS_HEXEDIT_H = "WindowPositionHexEditH";
	public static final String PREFS_POS_TRACE_X = "WindowPositionTraceX";
	public static final String PREFS_POS_TRACE_Y = "WindowPositionTraceY";
	public static final String PREFS_POS_TRACE_W = "WindowPositionTraceW";
	public static final String PREFS_POS_TRACE_H = "WindowPositionTraceH";

	/**
	 * One key per tool, so each tool remembers its own last directory. The values must stay
	 * distinct.
	 */
	public static final String LASTPATH_HEXTOBIN = "LastPath-HexToBin";
	public static final String LASTPATH_BINTOHEX = "LastPath-BinToHex";
	public static final String LASTPATH_FILESPLITTER = "LastPath-FileSplitter";
	public static final String LASTPATH_FILEJOINER = "LastPath-FileJoiner";
	public static final String LASTPATH_IMAGEEXPLORER_IMG = "LastPath-ImageExplorer-IMG";
	public static final String LASTPATH_IMAGEEXPLORER_FILES = "LastPath-ImageExplorer-FILES";
	
	// Controller-Feature, Texte und Files per ,couts( ) oder ,coutf( ) in das laufende Programm injecten
	public static final boolean CTRLR_ENABLE_INJECT_TEXT = false;
	/**
	 * Both injection features are off. Like the debug flags, turning one on needs a rebuild.
	 */
	public static final boolean CTRLR_ENABLE_INJECT_FILE = false;
	
	// Trace-Ausgabe mit Einrückung schreiben
	public static final boolean TRACE_INDENT_LOG = true;
	
	// Wenn True, wird die Tracetabelle waehrend des Programmlaufs gefuellt (AN/AUS per /T:ON bzw /T:OFF)
	public static final boolean TRACE_WHILE_RUNNING = true;

	// Verzeichnisnamen in Nutzerdatenverzeichnis
	public static final String USER_DATA_FOLDER = "NKCEmu";			// Verzeichnis für die Benutzerdaten
	/**
	 * Subfolder names below USER_DATA_FOLDER. On case-sensitive file systems, existing folders
	 * must match this exact upper case.
	 */
	public static final String CONFIG_FILES_FOLDER = "CONFIG";		// Konfigurationsdateien
	public static final String BOOT_IMAGES_FOLDER = "BOOT";			// SBC Testbetrieb Binärimages (*.IMG)
	public static final String ROM_IMAGES_FOLDER = "ROMS";			// Rom-Images
	public static final String FLO2_IMAGES_FOLDER = "DISKS";		// Disketten-IMG für DEF-EMU SBC (*.IMG)
	public static final String CAS_FILES_FOLDER = "CAS";			// Cassetten-BIN
	public static final String PROMER_FILES_FOLDER = "PROMER";		// Zeichensätze für PROMER
	public static final String CENT_FILES_FOLDER = "CENT";			// Zeichentabelle für CENTRONICS-Ausgabe
	public static final String SER_FILES_FOLDER = "SER";			// Ausgabeordner für RS232-Daten
	public static final String IOEUSB_FILES_FOLDER = "IOEUSB";		// Ordner für IO-Ext USB

	// Dateierweiterungen zu Verzeichnissen
	public static final String CAS_FILES_EXTENSION = ".CAS";
	/**
	 * Extensions include the leading dot. PROMER files use ".BIN", and disk images share ".IMG"
	 * with the boot images.
	 */
	public static final String PROMER_FILES_EXTENSION = ".BIN";
	public static final String CENT_FILES_EXTENSION = ".TXT";
	public static final String SER_FILES_EXTENSION = ".SER";
	public static final String DISKS_FILES_EXTENSION = ".IMG";

	// Statische Keys für die Aufbau-Konfiguration
	public static final String CONFIG_KEY_CPU = "CPU";                       // CPU-Typ - Konfiguration
	/**
	 * Configuration files contain the string value, not the Java constant name.
	 */
	public static final String CONFIG_KEY_CLOCK = "CLOCK";                   // Taktfrequenz f. internes Timing
	public static final String CONFIG_KEY_MEMORY = "MEMORY";                 // Speichergröße als MEMORY=nnnn
	public static final String CONFIG_KEY_BANKBOOT = "BANKBOOT";             // Bank-Bestimmung für Booten aus dem Bereich 2000
	public static final String CONFIG_KEY_KEY  = "KEY";                      // BP-Auslösung durch NKC-Taste
	/**
	 * The constant is named KEYDIL, but the configuration text is "KEYSWITCH".
	 */
	public static final String CONFIG_KEY_KEYDIL  = "KEYSWITCH";             // BP-Auslösung durch DIL-Schalter
	/**
	 * 0xE7 is 231 decimal, binary 11100111.
	 */
	public static final int KEY_DIL_DEFAULT = 0xE7;
	public static final String CONFIG_KEY_GDP64K = "GDP64K";                 // Grafik-Erweiterung für 64K-Version (andere Emulation)
	public static final String CONFIG_KEY_GDP64HS = "GDP64HS";               // 64K GDP-Variante (andere Emulation)
	public static final String CONFIG_KEY_FLO2 = "FLO2";                     // Floppy-Laufwerk für DEF SBC an/aus
	public static final String CONFIG_KEY_PROMER = "PROMER";                 // Grafik-Erweiterung für Promer einbauen
	public static final String CONFIG_KEY_CAS = "CAS";                       // Cassettensystem für SBC Betrieb
	public static final String CONFIG_KEY_CENT = "CENT";                     // Centronics-Druckertreiber anhängen
	public static final String CONFIG_KEY_UHR = "UHR";                       // Uhr einstecken
	public static final String CONFIG_KEY_IOE = "IOE";                       // IO Erweiterungsboard einstecken
	public static final String CONFIG_KEY_SER = "SER";                       // Serielle schnittstelle einbauen
	public static final String CONFIG_KEY_IOEUSB = "IOEUSB";                 // USB-Teil für IOE einbauen
	public static final String CONFIG_KEY_GDPFONT = "GDPFONT";               // Font-Definiton für GDP64K und GDP64HS
	public static final String CONFIG_KEY_GDPCSIZE = "GDPCSIZE";             // Zeichengröße für GDP64K und GDP64HS
	public static final String CONFIG_KEY_GDPCOLOR = "GDPCOLOR";             // Farbe für GDP64K und GDP64HS
	public static final String CONFIG_KEY_FRAMES = "FRAMES";                 // Rahmen für GDP64-Bildrand setzen
	public static final String CONFIG_KEY_ROM = "ROM";                       // ROM-Definition laden
	public static final String CONFIG_KEY_RAM = "RAM";                       // RAM-Definition laden
	public static final String CONFIG_KEY_BOOTROM = "BOOTROM";               // Boot-ROM aktivieren wenn möglich
	public static final String CONFIG_KEY_BOOTRAM = "BOOTRAM";               // Boot-RAM aktivieren wenn möglich
	public static final String CONFIG_KEY_EEPROM = "EEPROM";                 // Größe eines EEPROM übernehmen
	public static final String CONFIG_KEY_PATCHBYTE = "PATCHBYTE";
	public static final String CONFIG_KEY_PATCHWORD = "PATCHWORD";
	public static final String CONFIG_KEY_PATCHLONG = "PATCHLONG";
	public static final String CONFIG_KEY_PATCHBOOTBYTE = "PATCHBOOTBYTE";
	public static final String CONFIG_KEY_PATCHBOOTWORD = "PATCHBOOTWORD";
	public static final String CONFIG_KEY_PATCHBOOTLONG = "PATCHBOOTLONG";
	/**
	 * "KEYS" and "KEY" are separate keys that differ only by the trailing S.
	 */
	public static final String CONFIG_KEY_KEYS = "KEYS";					// Tastendefinitionen
	public static final String CONFIG_KEY_DISK = "DISK";					// Disketten-Imageauswahl ein/aus
	public static final String CONFIG_KEY_BP = "BP";						// Breakpoints
	public static final String CONFIG_KEY_NOAUTOSTART = "NOAUTOSTART";		// Autostart deaktivieren
	public static final String CONFIG_KEY_PATCHNOP = "PATCHNOP";
	public static final String CONFIG_KEY_PATCHBOOTNOP = "PATCHBOOTNOP";

	// Gültige CPU Typen
	public static final String VALID_CPU_TYPES = "68008|68000|Z80|Z80A|Z80B";

	// Gültige Speichergrößen
	public static final String VALID_MEM_SIZES = "64|128|256|512|1024|2048|4096";

	// Gültige Modelle für den Startup Frame-Check
	public static final String VALID_FRAMES = "FLO2|CAS|PROMER|CENT|IOE|CPU|GDP64K|IOEUSB";

	// Parameter für die 64K GDP
	public static final double GDP64K_SCREEN_XRES = 1.75;
	/**
	 * The X and Y factors differ (1.75 against 2.0), so they cannot be merged into one value.
	 */
	public static final double GDP64K_SCREEN_YRES = 2.0;
	public static final String GDP64K_DEFAULT_FONT = "STANDARD";

}
