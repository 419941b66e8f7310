/*
 * Builds and drives the emulator's main window. The constructor picks the UI language, copies
 * bundled user files into a per-user folder when that folder is missing, and loads and checks the
 * last configuration. It then builds the frame, toolbar and menu, activates the configuration and
 * sizes the window around the status panels added to it. The run, stop, step and reset methods
 * keep a running flag, the toolbar and the menu in step with the emulation. Monitor, trace, memory
 * editor and memory map windows are created when first needed, are held in shared fields, and
 * store their positions in user preferences. A key dispatcher turns host key presses and clipboard
 * text into codes for the emulated keyboard, and switching configuration saves this state and
 * restarts the application.
 */
package NKC;

import NKC.hardware.BANKBOOT;
import NKC.hardware.CAS;
import NKC.hardware.CAS_Frame;
import NKC.hardware.CENT;
import NKC.hardware.CENT_Frame;
import NKC.hardware.CPU_Frame;
import NKC.hardware.CPU_Frame_Thread;
import NKC.hardware.FLO2;
import NKC.hardware.FLO2_Frame;
import NKC.hardware.GDP64K;
import NKC.hardware.GDP64K_Frame;
import NKC.hardware.GDP64K_Frame_Thread;
import NKC.hardware.GDP64K_Screen;
import NKC.hardware.IOE;
import NKC.hardware.IOE_Frame;
import NKC.hardware.IOE_USB;
import NKC.hardware.IOE_USB_Frame;
import NKC.hardware.KEY;
import NKC.hardware.PROMER;
import NKC.hardware.PROMER_Frame;
import NKC.hardware.SER;
import NKC.hardware.SER_Frame;
import NKC.hardware.UHR;
import NKC.hardware.Z80_Frame;
import NKC.hardware.Z80_Frame_Thread;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;
import NKC.tools.BinToHexConverter;
import NKC.tools.CPM68KImgExplorer;
import NKC.tools.FileJoinerApp;
import NKC.tools.FileSplitterApp;
import NKC.tools.HexToBinConverter;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Controller extends JFrame {

  /**
   * One preferences node for the whole package holds language, last configuration, data folder,
   * docking flag and every window position read and written below.
   */
  public static Preferences preferences = Preferences.userNodeForPackage(Controller.class);

  /**
   * Loaded in the constructor before any dialog or title text is needed; every user-facing string
   * below is looked up here.
   */
  public static ResourceBundle bundle;
  /**
   * Read by the component listener: while true, moving the controller drags the monitor window
   * along directly beneath it.
   */
  boolean screenDocked = true;
  protected Config config;
  protected Cpu cpu;
  protected Emulation emu;
  protected MemorySpace mem;
  protected InOutHandler io;
  /**
   * Static because other code reaches it through this class; it must exist before
   * showMonitorWindow, the show and close methods or the run methods run, since each of them
   * updates a toggle or refresh on it.
   */
  protected static ToolBar toolbar;
  protected BANKBOOT bankboot;
  protected GDP64K gdp;
  protected KEY key;
  protected FLO2 flo;
  protected CAS cas;
  protected PROMER promer;
  protected CENT cent;
  protected UHR uhr;
  protected IOE ioe;
  protected SER ser;
  protected IOE_USB ioeusb;
  // Display Frame 
  public CPU_Frame CPU_Frame;
  public Z80_Frame Z80_Frame;
  public GDP64K_Frame GDP_Frame;
  public FLO2_Frame FLO2_Frame;
  public CAS_Frame CAS_Frame;
  public PROMER_Frame PROMER_Frame;
  public CENT_Frame CENT_Frame;
  public IOE_Frame IOE_Frame;
  public IOE_USB_Frame IOE_USB_Frame;
  public SER_Frame SER_Frame;

  /**
   * Update threads for the CPU, Z80 and GDP status panels; this class only declares them.
   */
  protected CPU_Frame_Thread cpuFrameThread;
  protected Z80_Frame_Thread z80FrameThread;
  protected GDP64K_Frame_Thread gdpFrameThread;

  /**
   * Per-user data folder <user home>/NKCEmu, the target of copyRessources and copyResource.
   */
  protected Path appDataPath;

  /**
   * Hole UserHome
   *
   * @return string: user home
   */
  public static String getUserHome() {
    // A UserDataFolder preference overrides the system user.home, so the data folder can be moved
    // without touching the system property.
    return preferences.get("UserDataFolder", System.getProperty("user.home"));
  }

  /**
   * constructor, load initial emulator configuration
   */
  public Controller() {

    // JavaVersion
    String runtimeVersion = System.getProperty("java.runtime.version");
    // Some runtimes lack java.runtime.version, so java.version is the fallback.
    if (runtimeVersion == null) {
      runtimeVersion = System.getProperty("java.version");
    }

    // Bundle initialisieren
    String lang = preferences.get("Language", "DE");
    // The stored code serves as both language and country: "DE" gives Locale("de","DE"), and "EN"
    // would give Locale("en","EN").
    Locale locale = new Locale(lang.toLowerCase(), lang.toUpperCase());
    // Set as the default before the bundle loads, so dialogs and formatting elsewhere follow the
    // same language.
    Locale.setDefault(locale);
    // Loaded before getUserHome and the config checks below, because their error dialogs already
    // use bundle strings.
    bundle = ResourceBundle.getBundle("resources.gui.bundle", locale);

    // Userfiles
    String userHome = getUserHome();
    // A missing folder is taken as a first start, and the bundled user files are copied without
    // overwriting anything.
    appDataPath = Paths.get(userHome, "NKCEmu");
    if (!appDataPath.toFile().isDirectory()) {
      try {
        copyRessources(false);
      } catch (IOException ex) {
        // Copy failure is fatal: the message is shown and the process ends, because the
        // configuration read next comes from this folder.
        JOptionPane.showMessageDialog(null, bundle.getString("CTRL_ERR_COPYFILES_TEXT"), bundle.getString("CTRL_ERR_COPYFILES_TITLE"), JOptionPane.ERROR_MESSAGE);
        System.exit(0);
      }
    }

    // Load Configuration
    String LastConfig = preferences.get("LastConfiguration", "DEFAULT");
    // The configuration is parsed into a temporary object and only adopted as this.config after
    // the error and warning checks let it pass.
    Config testconfig = new Config(this);
    testconfig.readConfigFile(LastConfig);

    //read Configuration
    testconfig.analyseConfig();

    // Errors end the program after a one-button dialog; #FILE# and #ERRTEXT# in the bundle text
    // are replaced with the file name and the collected messages.
    if (testconfig.hasErrors()) {
      String[] options = {
        bundle.getString("CTRL_ERR_CONFIG_BUTTON")
      };
      JOptionPane.showOptionDialog(
              null, bundle.getString("CTRL_ERR_CONFIG_TEXT").replace("#FILE#", LastConfig).replace("#ERRTEXT#", testconfig.getErrorText()), bundle.getString("CTRL_ERR_CONFIG_TITLE"),
              JOptionPane.DEFAULT_OPTION,
              JOptionPane.ERROR_MESSAGE,
              null,
              options,
              options[0]);
      System.exit(0);
    }
    // Warnings offer two buttons with the second preselected; only index 1 exits, so the first
    // button or closing the dialog (-1) both carry on.
    if (testconfig.hasWarnings()) {
      String[] options = {
        bundle.getString("CTRL_WARN_CONFIG_BUTTON1"), bundle.getString("CTRL_WARN_CONFIG_BUTTON2")
      };
      int wahl = JOptionPane.showOptionDialog(
              null, bundle.getString("CTRL_WARN_CONFIG_TEXT").replace("#FILE#", LastConfig).replace("#WARNTEXT#", testconfig.getWarnText()), bundle.getString("CTRL_WARN_CONFIG_TITLE"),
              JOptionPane.DEFAULT_OPTION,
              JOptionPane.INFORMATION_MESSAGE,
              null,
              options,
              options[1]);
      if (wahl == 1) {
        System.exit(0);
      }
    }

    // Adopted only after the checks, so methods using config never see a configuration with
    // errors.
    this.config = testconfig;

    // macOS desktop handlers
    if ((System.getProperty("os.name").toLowerCase().contains("mac")) && (Desktop.isDesktopSupported())) {

      // On macOS the system About, Quit and Preferences menu items are routed to the same actions
      // as the app's own menu.
      Desktop desktop = Desktop.getDesktop();
      desktop.setAboutHandler((AboutEvent e) -> {
        showAboutDialog();
      });
      // Quit from the system menu closes the tool windows and stores all window positions before
      // the quit is allowed to go ahead.
      desktop.setQuitHandler((QuitEvent e, QuitResponse response) -> {
        closeMemMap();
        closeHexEdit();
        closeTrace();
        closeMonitorWindow();
        closeController();
        response.performQuit();
      });
      desktop.setPreferencesHandler((PreferencesEvent e) -> {
        openSettings();
      });
    }

    // Monitor unter dem Controller fixiert?
    screenDocked = Boolean.parseBoolean(preferences.get("ScreenFixedBelowController", "true"));

    // Init Frame
    initFrame();
    // Must come before arrangeController and showMonitorWindow, both of which update toggles on
    // the toolbar.
    initToolBar();

    //Config loading
    this.config.activateConfig();

    // Checked only after activateConfig has run; without a keyboard object no dispatcher is
    // registered, and host keys pass through to Swing unchanged.
    if (key != null) {
      KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      manager.addKeyEventDispatcher(new TDispatcher());
    }
    // Runs after activateConfig, so the status panels it added count in the preferred width used
    // for sizing.
    arrangeController();

    // Monitor anzeigen
    showMonitorWindow(true);

    // Config auswählen
    toolbar.configDropdown.setSelectedItem(LastConfig);
    // The dropdown is set to the loaded configuration before the toolbar is refreshed, so the two
    // match on start.
    toolbar.updateToolbar();
  }

  /**
   * Replaces the static toolbar and puts it at the top of the BorderLayout set up in initFrame.
   */
  protected final void initToolBar() {
    toolbar = new ToolBar(this);
    this.add(toolbar, BorderLayout.NORTH);
  }

  
  /**
   * Places the main window at the stored or default position and sizes it to fit the status panels
   * and, when docked, the monitor width.
   */
  private void arrangeController() {
    // Position Hauptfenster wiederherstellen
    boolean savePosis = preferences.getBoolean("SaveWindowPositions", false);
    // Without the SaveWindowPositions setting, the controller opens at 10,10.
    int leftCTRL = savePosis ? preferences.getInt("PREFS_POS_CONTROLLER_X", 10) : 10;
    int topCTRL = savePosis ? preferences.getInt("PREFS_POS_CONTROLLER_Y", 10) : 10;

    // Breite des Controllers anpassen
    int widthCTRL = Math.max(800, frameContainer.getPreferredSize().width);
    // Read from preferences again instead of the screenDocked field, giving the same value the
    // constructor stored there.
    boolean docked = Boolean.parseBoolean(preferences.get("ScreenFixedBelowController", "true"));
    if (docked && gdp != null) {
      // Called with false only to create the monitor window if needed, so that its width can be
      // read without showing it.
      showMonitorWindow(false); // Bildschirmbreite ermitteln
      // Example: panels 700 wide and a monitor 820 wide give 820, since 800 is the lower bound.
      widthCTRL = Math.max(widthCTRL, screen.getWidth());
    }

    // Höchster Frame hat die Höhe
    IOE_Frame chk = new IOE_Frame();
    // The panel height comes from a throwaway IOE_Frame, whose getMaxHeight gives the tallest
    // frame height.
    int heightCTRL = chk.getMaxHeight();

    // On Windows, 30 and 18 pixels are added for window decoration; a 820 by 200 result becomes
    // 838 by 230.
    if (RestartSupport.isWindows()) {
      heightCTRL = heightCTRL + 30;
      widthCTRL = widthCTRL + 18;
    }

    this.setBounds(leftCTRL, topCTRL, widthCTRL, heightCTRL);
  }

  /**
   * initialize the GUI
   */
  private void initFrame() {
    setTitle(bundle.getString("APP_TITLE"));
    // Exit happens after the windowClosing listener added below has run, because JFrame calls
    // listeners before its close operation, so positions are saved first.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setLayout(new BorderLayout());

    // FrameContainer, horizontal layout, links ausgerichtet mit Luft nach oben und links
    frameContainer = new JPanel();
    // Status panels line up left to right with 10-pixel gaps and scroll sideways when they do not
    // fit.
    frameContainer.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
    frameContainer.setBorder(BorderFactory.createEmptyBorder());
    scrollPane = new JScrollPane(frameContainer);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    // Vertical scrolling is off because the height is fixed from the tallest frame in
    // arrangeController.
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());

    // Adding the container to a scroll pane
    add(scrollPane, BorderLayout.CENTER);
    // The size is set entirely by arrangeController, so the user cannot resize the window.
    setResizable(false);
    setFocusable(true);
    // On focus the shared menu is refreshed and reattached to this frame.
    addFocusListener(getFocusAdapter());
    addWindowListener(getWindowAdapter());
    addComponentListener(getComponentAdapter());

    // Stored in a static field so getCommonMenu can give other code the same menu.
    menu = new Menu(this);
    this.setJMenuBar(menu.getJMenuBar());
  }

  /**
   * Shared menu, created once per controller in initFrame and refreshed on focus and run-state
   * changes.
   */
  static Menu menu;

  /**
   * Get menu
   *
   * @return the menu
   */
  public static Menu getCommonMenu() {

    // Returns null until initFrame has created the menu.
    return menu;
  }

  private JPanel frameContainer;
  private JScrollPane scrollPane;
  private static GDP64K_Screen screen;
  /**
   * Monitor scale used only when the monitor window is first created; setGDPRes changes it.
   */
  private double screen_xres = Constants.GDP64K_SCREEN_XRES;
  private double screen_yres = Constants.GDP64K_SCREEN_YRES;
  private static Trace trace;
  private static HexEdit hexedit;
  private static MemMap memmap;
  /**
   * True while the emulation is started; changed only by the run, stop, step and breakpoint
   * methods below.
   */
  private boolean running;

  /**
   * set scaling of the GDP screen window
   */
  public void setGDPRes(double x, double y) {

    // Takes effect only for a monitor window not yet created, because showMonitorWindow passes
    // these values to the constructor once.
    screen_xres = x;
    screen_yres = y;
  }

  /**
   * show/hide monitor window
   */
  public final void showMonitorWindow(boolean visible) {
    // Without a GDP board in the configuration there is no monitor, and the toolbar toggle stays
    // untouched.
    if (gdp == null) {
      return;
    }

    // Create instance of monitor window
    if (screen == null) {
      // Created once and kept in a static field; later calls only show or hide it.
      screen = new GDP64K_Screen(gdp, screen_xres, screen_yres);
      // The title names the GDP variant: HS mode gives the GDP64HS title.
      if (gdp.getHSMode()) {
        screen.setTitle("GDP64HS MONITOR");
      } else {
        screen.setTitle("GDP64K MONITOR");
      }
      screen.setController(this);
      screen.setFrameRate(2);
      screen.startUpdate();
      // Here the stored bounds apply unless SaveWindowPositions is explicitly false, with 10,300
      // and 800x512 as defaults.
      if (Boolean.parseBoolean(preferences.get("SaveWindowPositions", "true"))) {
        int left = preferences.getInt("PREFS_POS_MONITOR_X", 10);
        int top = preferences.getInt("PREFS_POS_MONITOR_Y", 300);
        int width = preferences.getInt("PREFS_POS_MONITOR_W", 800);
        int height = preferences.getInt("PREFS_POS_MONITOR_H", 512);
        screen.setBounds(left, top, width, height);
      } else {
        screen.setBounds(10, 300, 800, 512);
      }
      // On first creation this sets visibility directly, so the checks below find it already in
      // the wanted state.
      screen.setVisible(visible);
    }

    // Visibility changes only when it differs from the request, so repeated calls do nothing
    // extra.
    if (screen.isVisible()) {
      if (!visible) {
        // Close Monitor
        screen.setVisible(false);
      }
    } else {
      if (visible) {
        // Show Monitor
        screen.setVisible(true);
      }
    }
    // The toggle follows the requested state, not the window's actual state.
    toolbar.toggleScreen.setSelected(visible);
  }

  /**
   * close monitor window
   */
  public void closeMonitorWindow() {
    // Bounds are saved for the next showMonitorWindow that creates a new window; the window object
    // itself is kept.
    if (screen != null) {
      preferences.putInt("PREFS_POS_MONITOR_X", screen.getX());
      preferences.putInt("PREFS_POS_MONITOR_Y", screen.getY());
      preferences.putInt("PREFS_POS_MONITOR_W", screen.getWidth());
      preferences.putInt("PREFS_POS_MONITOR_H", screen.getHeight());
    }
    toolbar.toggleScreen.setSelected(false);
  }

  /**
   * test if monitor window is visible
   */
  public boolean isScreenVisible() {
    // False before the monitor window exists, which happens when the configuration has no GDP
    // board.
    if (screen == null) {
      return false;
    }
    return screen.isVisible();
  }

  /**
   * invert monitor window visibility
   */
  public void toggleScreenVisibility() {
    // doClick acts like a user click, so the toolbar button's own action runs and the button state
    // stays in step.
    toolbar.toggleScreen.doClick();
  }

  /**
   * show/hide trace window
   */
  public void showTrace(boolean visible) {
    // create instance of trace window
    if (trace == null) {
      // Created on first use and registered with the emulation so trace output reaches this
      // window.
      trace = new Trace();
      trace.setController(this);
      emu.setTraceScreen(trace);
      // Defaults of 300,300 and 300x500 apply when positions are not saved or none are stored.
      if (Boolean.parseBoolean(preferences.get("SaveWindowPositions", "true"))) {
        int left = preferences.getInt("PREFS_POS_TRACE_X", 300);
        int top = preferences.getInt("PREFS_POS_TRACE_Y", 300);
        int width = preferences.getInt("PREFS_POS_TRACE_W", 300);
        int height = preferences.getInt("PREFS_POS_TRACE_H", 500);
        trace.setBounds(left, top, width, height);
      } else {
        trace.setBounds(300, 300, 300, 500);
      }
      trace.setVisible(visible);
    }

    // Only switches when the current state differs from the request.
    if (trace.isVisible()) {
      if (!visible) {
        // close trace
        trace.setVisible(false);
      }
    } else {
      if (visible) {
        // show trace
        trace.setVisible(true);
      }
    }
    // Keeps the toolbar toggle equal to the requested state.
    toolbar.toggleTrace.setSelected(visible);
  }

  /**
   * close trace window
   */
  public void closeTrace() {
    if (trace != null) {
      preferences.putInt("PREFS_POS_TRACE_X", trace.getX());
      preferences.putInt("PREFS_POS_TRACE_Y", trace.getY());
      preferences.putInt("PREFS_POS_TRACE_W", trace.getWidth());
      preferences.putInt("PREFS_POS_TRACE_H", trace.getHeight());
      // The trace is disposed and cleared, so the next showTrace builds a new one and registers it
      // with the emulation again.
      trace.dispose();
      trace = null;
    }
    toolbar.toggleTrace.setSelected(false);
  }

  /**
   * test if trace window is visible
   */
  public boolean isTraceVisible() {
    if (trace == null) {
      return false;
    }
    return trace.isVisible();
  }

  /**
   * invert trace window visibility
   */
  public void toggleTraceVisibility() {
    toolbar.toggleTrace.doClick();
  }

  /**
   * update memory of memory editing
   */
  public void updateHexEdit() {
    // No effect until the memory editor exists; it then gets the current memory contents again.
    if (hexedit != null) {
      hexedit.transferMemoryData(mem);
    }
  }

  /**
   * show/hide memory editing
   */
  public void showHexEdit(boolean visible) {
    // create instance of memory edit
    if (hexedit == null) {
      // Created once and loaded with the current memory; showing it again reuses the instance and
      // its data.
      hexedit = new HexEdit();
      hexedit.setController(this);
      hexedit.transferMemoryData(mem);
    }

    // Showing restores the stored bounds; hiding stores the current bounds, so position survives
    // hide and show.
    if (visible) {
      // show memory editor
      int left = preferences.getInt("PREFS_POS_HEXEDIT_X", 300);
      int top = preferences.getInt("PREFS_POS_HEXEDIT_Y", 300);
      int width = preferences.getInt("PREFS_POS_HEXEDIT_W", 300);
      int height = preferences.getInt("PREFS_POS_HEXEDIT_H", 500);
      if (Boolean.parseBoolean(preferences.get("SaveWindowPositions", "true"))) {
        hexedit.getMainFrame().setBounds(left, top, width, height);
      } else {
        hexedit.getMainFrame().setBounds(300, 300, 300, 500);
      }
    } else {
      // close memory editor
      preferences.putInt("PREFS_POS_HEXEDIT_X", hexedit.getMainFrame().getX());
      preferences.putInt("PREFS_POS_HEXEDIT_Y", hexedit.getMainFrame().getY());
      preferences.putInt("PREFS_POS_HEXEDIT_W", hexedit.getMainFrame().getWidth());
      preferences.putInt("PREFS_POS_HEXEDIT_H", hexedit.getMainFrame().getHeight());
    }
    hexedit.getMainFrame().setVisible(visible);
    // Set to NORMAL so a minimized editor comes back on screen when shown.
    hexedit.getMainFrame().setState(Frame.NORMAL);
    toolbar.toggleHexEdit.setSelected(visible);
    // Switched off on both show and hide, so typing in the editor is not sent to the emulated
    // keyboard; activating the controller window switches it back on.
    disableKeyDispatcher();
  }

  /**
   * close memory editor
   */
  public void closeHexEdit() {
    if (hexedit != null) {
      preferences.putInt("PREFS_POS_HEXEDIT_X", hexedit.getMainFrame().getX());
      preferences.putInt("PREFS_POS_HEXEDIT_Y", hexedit.getMainFrame().getY());
      preferences.putInt("PREFS_POS_HEXEDIT_W", hexedit.getMainFrame().getWidth());
      preferences.putInt("PREFS_POS_HEXEDIT_H", hexedit.getMainFrame().getHeight());
      // The editor frame is disposed and the field cleared, so the next showHexEdit creates a
      // fresh editor loaded from memory.
      hexedit.getMainFrame().dispose();
      hexedit = null;
    }
    toolbar.toggleHexEdit.setSelected(false);
  }

  /**
   * test if memory editor is visible
   */
  public boolean isHexEditVisible() {
    if (hexedit == null) {
      return false;
    }
    return hexedit.getMainFrame().isVisible();
  }

  /**
   * test if memory editor exists
   */
  public static boolean HexEditVisible() {
    // Static check for existence only; a hidden but existing editor still counts.
    return hexedit != null;
  }

  /**
   * invert memory editor visibility
   */
  public void toggleHexEditVisibility() {
    toolbar.toggleHexEdit.doClick();
  }

  /**
   * show/hide memory map
   */
  public void showMemMap(boolean visible) {
    if (memmap == null) {
      // Created once over the current memory space and reused afterwards.
      memmap = new MemMap(mem);
      memmap.setController(this);
    }
    // Only the location is saved and restored; the map keeps its own size.
    if (visible) {
      int left = preferences.getInt("PREFS_POS_MEMMAP_X", 300);
      int top = preferences.getInt("PREFS_POS_MEMMAP_Y", 300);
      if (Boolean.parseBoolean(preferences.get("SaveWindowPositions", "true"))) {
        memmap.setLocation(left, top);
      } else {
        memmap.setLocation(300, 300);
      }
    } else {
      preferences.putInt("PREFS_POS_MEMMAP_X", memmap.getX());
      preferences.putInt("PREFS_POS_MEMMAP_Y", memmap.getY());
    }
    memmap.setVisible(visible);
    // Restores the map if it was minimized.
    memmap.setState(Frame.NORMAL);
    toolbar.toggleMemMap.setSelected(visible);
  }

  /**
   * close memory map
   */
  public void closeMemMap() {
    // The location is saved before dispose; clearing the field makes the next showMemMap build a
    // new map.
    if (memmap != null) {
      preferences.putInt("PREFS_POS_MEMMAP_X", memmap.getX());
      preferences.putInt("PREFS_POS_MEMMAP_Y", memmap.getY());
      memmap.dispose();
      memmap = null;
    }
    toolbar.toggleMemMap.setSelected(false);
  }

  /**
   * test if memory map is visible
   */
  public boolean isMemMapVisible() {
    if (memmap == null) {
      return false;
    }
    return memmap.isVisible();
  }

  /**
   * invert memory map visibility
   */
  public void toggleMemMapVisibility() {
    toolbar.toggleMemMap.doClick();
  }

  public void startFileSplitter() {
    // The tool is built later on the event thread and runs as its own window; the key dispatcher
    // is off so typing there does not reach the emulated keyboard.
    SwingUtilities.invokeLater(()
            -> {
      FileSplitterApp app = new FileSplitterApp();
      app.setVisible(true);
    });
    // The dispatcher stays off until the controller window is activated again.
    disableKeyDispatcher();
  }


  public void startFileJoiner() {
    SwingUtilities.invokeLater(()
            -> {
      FileJoinerApp app = new FileJoinerApp();
      app.setVisible(true);
    });
    disableKeyDispatcher();
  }


  public void startDiskExplorer() {
    SwingUtilities.invokeLater(()
            -> {
      CPM68KImgExplorer app = new CPM68KImgExplorer();
      app.setVisible(true);
    });
    disableKeyDispatcher();
  }

  
  public void startHexToBinConverter() {
    SwingUtilities.invokeLater(()
            -> {
      HexToBinConverter app = new HexToBinConverter();
      app.setVisible(true);
    });
    disableKeyDispatcher();
  }

  public void startBinToHexConverter() {
    SwingUtilities.invokeLater(()
            -> {
      BinToHexConverter app = new BinToHexConverter();
      app.setVisible(true);
    });
    disableKeyDispatcher();
  }

  private FocusListener getFocusAdapter() {
    return new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        // Refreshes the menu each time the controller window gains focus.
        focusGainedEx();
      }

      @Override
      public void focusLost(FocusEvent e) {
      }
    };
  }

  /**
   * Used by the macOS quit handler; only the controller position is stored here.
   */
  private void closeController() {
    preferences.putInt("PREFS_POS_CONTROLLER_X", this.getX());
    preferences.putInt("PREFS_POS_CONTROLLER_Y", this.getY());
  }
  private void focusGainedEx() {
    // The menu is reused through getCommonMenu, so its bar is refreshed and set on this frame
    // again when it gains focus.
    menu.update();
    this.setJMenuBar(menu.getJMenuBar());
  }

  private WindowAdapter getWindowAdapter() {
    return new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent we) {
        // Each tool window saves its own position while closing, then the controller position is
        // stored, all before the exit on close.
        closeMemMap();
        closeHexEdit();
        closeTrace();
        closeMonitorWindow();
        preferences.putInt("PREFS_POS_CONTROLLER_X", we.getWindow().getX());
        preferences.putInt("PREFS_POS_CONTROLLER_Y", we.getWindow().getY());
        we.getWindow().dispose();
      }

      @Override
      public void windowIconified(WindowEvent we) {
        // Minimizing the controller is undone right away, keeping the main window on screen.
        Controller.this.setState(Frame.NORMAL);
      }

      @Override
      public void windowActivated(WindowEvent we) {
        // Activating the controller turns the key dispatcher on again after a tool or dialog
        // switched it off.
        enableKeyDispatcher();
      }
    };
  }

  private ComponentAdapter getComponentAdapter() {
    return new ComponentAdapter() {
      @Override
      public void componentMoved(ComponentEvent e) {

        // While docked, the monitor follows the controller: left edges align and the monitor top
        // sits at controller y plus controller height, e.g. 10 + 230 = 240.
        if (screenDocked) {
          if (null != Controller.this.screen) {

            Point mainLoc = Controller.this.getLocation();
            Controller.this.screen.setLocation(mainLoc.x, mainLoc.y + Controller.this.getHeight() + 0);
          }
        }
      }
    };
  }

  /**
   * test status of emulator
   *
   * @return true = running, false = stopped
   */
  protected boolean isRunning() {
    return running;
  }

  /**
   * do reset
   */
  protected final void doReset() {
    // Reset goes straight to the emulation; the running flag and toolbar are unchanged.
    emu.reset();
  }

  /**
   * start/stop emulator
   */
  protected final void toggleRun() {
    // The flag is flipped first and the toolbar and menu refreshed before the emulation starts or
    // stops, so a refresh that reads isRunning sees the new state.
    running = !running;
    toolbar.updateToolbar();
    menu.update();
    if (running) {
      emu.startEmulation();
    } else {
      emu.stopEmulation();
    }
  }

  /**
   * start emulator
   */
  protected final void doRun() {
    // Unlike toggleRun, this always ends in the started state, whatever the flag was.
    running = true;
    toolbar.updateToolbar();
    menu.update();
    emu.startEmulation();
  }

  /**
   * stop emulator
   */
  public final void doStop() {
    // Called from outside this class as well, so the flag, toolbar and menu follow a stop from
    // anywhere.
    running = false;
    toolbar.updateToolbar();
    menu.update();
    emu.stopEmulation();
  }

  /**
   * handle breakpoint reached
   */
  public final void doBreakpoint() {
    // The emulation has already halted itself here, so only the flag, toolbar and menu are brought
    // back to stopped.
    running = false;
    toolbar.updateToolbar();
    menu.update();
  }

  /**
   * single step emulator
   */
  protected final void doStep() {
    // The trace window is opened first so the stepped instruction shows up in it.
    showTrace(true);
    // A single step in leaves the running flag unchanged.
    emu.singleStepIn();
    toolbar.updateToolbar();
  }

  /**
   * single step emulator
   */
  protected final void doStepOut() {
    showTrace(true);
    // Shown as running, so Stop can end the step, until the emulation reports its end through
    // doBreakpoint.
    running = true;
    emu.singleStepOut();
    toolbar.updateToolbar();
    menu.update();
  }

  /**
   * single step emulator
   */
  protected final void doStepOver() {
    showTrace(true);
    // Shown as running, so Stop can end the step, until the emulation reports its end through
    // doBreakpoint.
    running = true;
    emu.singleStepOver();
    toolbar.updateToolbar();
    menu.update();
  }

  /**
   * select NKC configuration file
   */
  protected void selectConfig(String filename) {
    // The new file is checked in a temporary Config; the configuration in use stays active unless
    // the switch goes ahead.
    Config testconfig = new Config(this);
    testconfig.readConfigFile(filename);
    //read Configuration
    testconfig.analyseConfig();

    // On errors nothing changes, and the dropdown is reset to the stored last configuration.
    if (testconfig.hasErrors()) {
      String[] options = {
        "OK"
      };
      JOptionPane.showOptionDialog(
              null, bundle.getString("CTRL_ERR2_CONFIG_TEXT").replace("#FILE#", filename).replace("#ERRTEXT#", testconfig.getErrorText()), bundle.getString("CTRL_ERR2_CONFIG_TITLE"),
              JOptionPane.DEFAULT_OPTION,
              JOptionPane.ERROR_MESSAGE,
              null,
              options,
              options[0]);
      //restore toolbar
      String LastConfig = preferences.get("LastConfiguration", "DEFAULT");
      toolbar.configDropdown.setSelectedItem(LastConfig);
    } else {
      if (testconfig.hasWarnings()) {
        String[] options = {
          bundle.getString("CTRL_WARN2_CONFIG_BUTTON1"), bundle.getString("CTRL_WARN2_CONFIG_BUTTON2")
        };
        int wahl = JOptionPane.showOptionDialog(
                null, bundle.getString("CTRL_WARN2_CONFIG_TEXT").replace("#FILE#", filename).replace("#WARNTEXT#", testconfig.getWarnText()), bundle.getString("CTRL_WARN2_CONFIG_TITLE"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                options,
                options[1]);
        // Second button or closing the dialog: index 1 cancels the switch, while closing the
        // dialog (-1) continues with the warnings. On cancel the dropdown goes back to the
        // configuration still in use.
        if (wahl == 1) {
          toolbar.configDropdown.setSelectedItem(preferences.get("LastConfiguration", "DEFAULT"));
          return;
        }
      }

      // Stored before the restart, because the new process's constructor loads LastConfiguration.
      preferences.put("LastConfiguration", filename);
      // Each tool window stores its position while closing, so the restarted app reopens them in
      // the same places.
      this.closeMemMap();
      this.closeHexEdit();
      this.closeTrace();
      this.closeMonitorWindow();
      preferences.putInt("PREFS_POS_CONTROLLER_X", this.getX());
      preferences.putInt("PREFS_POS_CONTROLLER_Y", this.getY());

      // Activation happens in the new process rather than reconfiguring this running instance.
      RestartSupport.restartApp();
    }
  }

  protected void openSettings() {
    // The dialog turns the key dispatcher off whenever it is activated, so its text fields get the
    // keys; activating the controller turns it back on.
    JDialog settings = new Settings(this);
    // Keys typed in the dialog and its folder chooser belong to them, as in the memory editor.
    settings.addWindowListener(new WindowAdapter() {
      @Override
      public void windowActivated(WindowEvent we) {
        disableKeyDispatcher();
      }
    });
    settings.setVisible(true);
  }

  /**
   * select RAM mapping in GDP hires mode
   */
  protected void fixScreen(String cmd) {
    // All five toggles are cleared first so exactly one ends up selected for a known command.
    toolbar.screenAuto.setSelected(false);
    toolbar.screen1.setSelected(false);
    toolbar.screen2.setSelected(false);
    toolbar.screen3.setSelected(false);
    toolbar.screen4.setSelected(false);
    // AUTO passes -1, meaning no fixed base; pages 1 to 4 fix reading to bases 0x4000 (16384)
    // bytes apart: 0x0000, 0x4000, 0x8000, 0xC000.
    switch (cmd) {
      case "AUTO":
        toolbar.screenAuto.setSelected(true);
        gdp.setReadBaseOverride(-1);
        break;
      case "1":
        toolbar.screen1.setSelected(true);
        gdp.setReadBaseOverride(0x0000);
        break;
      case "2":
        toolbar.screen2.setSelected(true);
        gdp.setReadBaseOverride(0x4000);
        break;
      case "3":
        toolbar.screen3.setSelected(true);
        gdp.setReadBaseOverride(0x8000);
        break;
      case "4":
        toolbar.screen4.setSelected(true);
        gdp.setReadBaseOverride(0xC000);
        break;
      // An unknown command leaves every toggle cleared and the read base as it was.
      default:
        break;
    }
  }
  
  /**
   * copy all userfiles listed in userfiles.txt to the application folder
   * @param overwrite 
   * @throws IOException
   */
  public final void copyRessources(boolean overwrite) throws IOException {
    try {
      // The list file names one resource per line, relative to /resources/user/ in the classpath.
      List<String> resourcePaths = loadResourceList("/resources/userfiles.txt");
      for (String resource : resourcePaths) {
        // Blank lines and lines starting with * are skipped here; lines starting with ; are
        // skipped inside copyResource.
        if (!(resource.isBlank() | resource.startsWith("*"))) {
          // With overwrite false, files the user already has are kept; with true they are replaced
          // by the bundled versions.
          copyResource(resource, overwrite);
        }
      }
      // Set after all listed entries have been copied.
      preferences.putBoolean("UserFilesCopied", true);
    } catch (IOException e) {
      // The caller shows the error.
      throw e;
    }

  }

  /**
   * get list of userfiles resources
   * @param listFile
   * @return list of userfiles
   * @throws IOException 
   */
  private List<String> loadResourceList(String listFile) throws IOException {
    try {
      // Both reader and stream are closed by try-with-resources after the lines are collected.
      try (InputStream in = getClass().getResourceAsStream(listFile);
           BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
        // Each line of the list becomes one entry, in file order, so directories listed before
        // their files are created first.
        return reader.lines().collect(Collectors.toList());
      }
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * copy single userfile to user directory
   * @param resource
   * @param overwrite 
   */
  private void copyResource(String resource, boolean overwrite) throws IOException {
    // A leading ; marks an entry that is listed but not copied.
    if (resource.startsWith(";")) {
      return;
    }
    try (InputStream in = getClass().getResourceAsStream("/resources/user/" + resource)) {
      // The entry keeps its relative path: "a/b.txt" is read from /resources/user/a/b.txt and
      // written to <data folder>/a/b.txt.
      Path targetPath = appDataPath.resolve(resource);
      // A resource with no available bytes is taken as a directory and created with all its
      // parents.
      if (in.available() == 0) // directory?
      {
        Files.createDirectories(targetPath);
      } else {
        // Parent folders are created first so the copy can write into a nested path.
        Files.createDirectories(targetPath.getParent());
        // An existing file is replaced only when overwrite is set; REPLACE_EXISTING lets that
        // overwrite succeed.
        if (!Files.exists(targetPath) | overwrite) {
          Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * load a chosen file into memory at 0x40000, LF is expanded to CR LF
   */
  protected void injectFile() {
    // The text goes to 0x40000, and its length is put in the long just below it at 0x3FFFC
    // (0x40000 - 4).
    int startaddr = 0x40000;
    int length = 0;
    int ptr = startaddr;
    // The dialog title shows the target address as five hex digits, 0x40000.
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setCurrentDirectory(new File(""));
    fileChooser.setDialogTitle(String.format("Choose a file to inject at address 0x%05X", startaddr));
    fileChooser.setMultiSelectionEnabled(false);
    int result = fileChooser.showOpenDialog(this);
    if (result == JFileChooser.APPROVE_OPTION) {
      File file = fileChooser.getSelectedFile();
      try (FileInputStream fis = new FileInputStream(file)) {
        int content;
        // Reads one byte at a time until -1 at end of file; every byte and every added CR counts
        // in length.
        while ((content = fis.read()) != -1) {
          // Each LF is preceded by a CR: the bytes 'A', LF, 'B' become 'A', 0x0D, 0x0A, 'B'.
          if (content == 0x0a) {
            mem.internalWriteByte(ptr, 0x0d);
            ptr++;
            length++;
          }
          mem.internalWriteByte(ptr, content);
          ptr++;
          length++;
        }
        // A closing zero byte is added and counted, so "A\nB" gives length 5.
        mem.internalWriteByte(ptr, 0);
        length++;
        // The length long is written only after a complete read; an I/O error on the way leaves
        // the bytes written so far without a length.
        mem.internalWriteLong(0x3FFFC, length);
        System.out.println(String.format("File Injected: Start=%06X  Len=%06X", startaddr, length));
      } catch (IOException e) {
        // Failures only print to standard error; nothing is shown to the user.
        System.err.println("File Injection failed");
      }
    }
  }

  /**
   * load file edit.txt into memory at 0x40000, LF is expanded to CR LF
   */
  protected void injectText() {
    int startaddr = 0x40000;
    int length = 0;
    int ptr = startaddr;
    // Read from edit.txt in the working directory, with no file dialog.
    File file = new File("edit.txt");
    // Uses the same LF to CR LF expansion and closing zero as injectFile, but no length long is
    // written.
    try (FileInputStream fis = new FileInputStream(file)) {
      int content;
      while ((content = fis.read()) != -1) {
        if (content == 0x0a) {
          mem.internalWriteByte(ptr, 0x0d);
          ptr++;
          length++;
        }
        mem.internalWriteByte(ptr, content);
        ptr++;
        length++;
      }
      // The closing zero is counted in the printed length.
      mem.internalWriteByte(ptr, 0);
      length++;
      System.out.println(String.format("Text Injected: Start=%06X  Len=%06X", startaddr, length));
    } catch (IOException e) {
      // Any I/O error is reported as a missing file on standard error.
      System.err.println("Text Injection File not found");
    }
  }

  /**
   * load file edit.txt without comments into memory at 0x40000
   */
  protected void injectPlain() {
    int ptr = 0x40000;
    String fileName = "edit.txt";
    StringBuilder content = new StringBuilder();
    // Lines are cleaned and collected first and written to memory after the file is closed.
    try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Überspringen von leeren Zeilen und Kommentarzeilen mit *
        if (line.isEmpty() || line.startsWith("*")) {
          // Only truly empty lines and those starting with * are dropped; lines of spaces go
          // through the steps below.
          continue;
        }
        // Alles ab dem Zeichen ; abschneiden
        int semicolonIndex = line.indexOf(";");
        // Everything from the first ; onward is cut, so a line with only a comment becomes empty
        // but still yields a newline.
        if (semicolonIndex != -1) {
          line = line.substring(0, semicolonIndex);
        }
        // Leerzeichen am Anfang durch 1 Space ersetzen
        // Leerzeichen am Ende entfernen
        line = line.replaceAll("^\\s+", " ");
        // Example: "   MOVE D0,D1 ; copy" becomes "   MOVE D0,D1 ", then " MOVE D0,D1 ", then "
        // MOVE D0,D1".
        line = line.replaceAll("\\s+$", "");
        // Plain LF ends each line here; unlike injectText, no CR is added.
        content.append(line).append("\n");
      }
    } catch (IOException e) {
      System.err.println("Error reading File EDIT.TXT");
    }

    // Speichern des Inhalts in ptr
    for (int i = 0; i < content.length(); i++) {
      // Each char is written as one byte, starting at 0x40000.
      mem.internalWriteByte(ptr + i, content.charAt(i));
    }
    // A zero byte ends the text; with a read error the text gathered so far is still written.
    mem.internalWriteByte(ptr + content.length(), 0);

    System.out.println(String.format("Text Injected: Start=%06X  Len=%06X", ptr, content.length() + 1));
  }

  /**
   * Height of the caption label above each status panel.
   */
  private final int labelHeight = 22;
  /**
   * Height of every status panel; arrangeController sizes the window separately, from IOE_Frame's
   * maximum height.
   */
  private final int frameHeight = 155;

  /**
   * add frame for CPU_Frame information
   *
   * @param labelText label for frame
   * @param width frame width
   */
  protected void addCPU_Frame(String labelText, int width) {
    // Builds a caption-over-panel block and appends it to the horizontal row in frameContainer;
    // each call makes a new panel and replaces the public field.
    JPanel titledFramePanel = new JPanel(new BorderLayout());
    Dimension dim = new Dimension(width, labelHeight);
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(dim);
    titledFramePanel.add(label, BorderLayout.NORTH);
    // The public field keeps the newest panel, so other code can reach it for updates.
    CPU_Frame = new CPU_Frame();
    dim = new Dimension(width, frameHeight);
    CPU_Frame.setPreferredSize(dim);
    titledFramePanel.add(CPU_Frame, BorderLayout.CENTER);
    // Added to the row in call order, so the order of calls decides left-to-right order on screen.
    frameContainer.add(titledFramePanel);
  }

  /**
   * Same caption-over-panel layout as addCPU_Frame, for the Z80 status panel.
   */
  protected void addZ80_Frame(String labelText, int width) {
    JPanel titledFramePanel = new JPanel(new BorderLayout());
    Dimension dim = new Dimension(width, labelHeight);
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(dim);
    titledFramePanel.add(label, BorderLayout.NORTH);
    Z80_Frame = new Z80_Frame();
    dim = new Dimension(width, frameHeight);
    Z80_Frame.setPreferredSize(dim);
    titledFramePanel.add(Z80_Frame, BorderLayout.CENTER);
    frameContainer.add(titledFramePanel);
  }

  /**
   * Same layout, for the GDP status panel stored in GDP_Frame.
   */
  protected void addGDP64K_Frame(String labelText, int width) {
    JPanel titledFramePanel = new JPanel(new BorderLayout());
    Dimension dim = new Dimension(width, labelHeight);
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(dim);
    titledFramePanel.add(label, BorderLayout.NORTH);
    GDP_Frame = new GDP64K_Frame();
    dim = new Dimension(width, frameHeight);
    GDP_Frame.setPreferredSize(dim);
    titledFramePanel.add(GDP_Frame, BorderLayout.CENTER);
    frameContainer.add(titledFramePanel);
  }

  /**
   * Same layout, for the floppy status panel.
   */
  protected void addFLO2_Frame(String labelText, int width) {
    JPanel titledFramePanel = new JPanel(new BorderLayout());
    Dimension dim = new Dimension(width, labelHeight);
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(dim);
    titledFramePanel.add(label, BorderLayout.NORTH);
    FLO2_Frame = new FLO2_Frame();
    dim = new Dimension(width, frameHeight);
    FLO2_Frame.setPreferredSize(dim);
    titledFramePanel.add(FLO2_Frame, BorderLayout.CENTER);
    frameContainer.add(titledFramePanel);
  }

  /**
   * Same layout, for the PROMER status panel.
   */
  protected void addPROMER_Frame(String labelText, int width) {
    JPanel titledFramePanel = new JPanel(new BorderLayout());
    Dimension dim = new Dimension(width, labelHeight);
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(dim);
    titledFramePanel.add(label, BorderLayout.NORTH);
    PROMER_Frame = new PROMER_Frame();
    dim = new Dimension(width, frameHeight);
    PROMER_Frame.setPreferredSize(dim);
    titledFramePanel.add(PROMER_Frame, BorderLayout.CENTER);
    frameContainer.add(titledFramePanel);
  }

  /**
   * Same layout; the dispatcher's Ctrl+P handling toggles this panel when it exists.
   */
  protected void addCENT_Frame(String labelText, int width) {
    JPanel titledFramePanel = new JPanel(new BorderLayout());
    Dimension dim = new Dimension(width, labelHeight);
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(dim);
    titledFramePanel.add(label, BorderLayout.NORTH);
    CENT_Frame = new CENT_Frame();
    dim = new Dimension(width, frameHeight);
    CENT_Frame.setPreferredSize(dim);
    titledFramePanel.add(CENT_Frame, BorderLayout.CENTER);
    frameContainer.add(titledFramePanel);
  }

  /**
   * Same layout, for the IOE status panel.
   */
  protected void addIOE_Frame(String labelText, int width) {
    JPanel titledFramePanel = new JPanel(new BorderLayout());
    Dimension dim = new Dimension(width, labelHeight);
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(dim);
    titledFramePanel.add(label, BorderLayout.NORTH);
    IOE_Frame = new IOE_Frame();
    dim = new Dimension(width, frameHeight);
    IOE_Frame.setPreferredSize(dim);
    titledFramePanel.add(IOE_Frame, BorderLayout.CENTER);
    frameContainer.add(titledFramePanel);
  }

  /**
   * Same layout, for the IOE USB status panel.
   */
  protected void addIOE_USB_Frame(String labelText, int width) {
    JPanel titledFramePanel = new JPanel(new BorderLayout());
    Dimension dim = new Dimension(width, labelHeight);
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(dim);
    titledFramePanel.add(label, BorderLayout.NORTH);
    IOE_USB_Frame = new IOE_USB_Frame();
    dim = new Dimension(width, frameHeight);
    IOE_USB_Frame.setPreferredSize(dim);
    titledFramePanel.add(IOE_USB_Frame, BorderLayout.CENTER);
    frameContainer.add(titledFramePanel);
  }

  /**
   * Same layout, for the CAS status panel.
   */
  protected void addCAS_Frame(String labelText, int width) {
    JPanel titledFramePanel = new JPanel(new BorderLayout());
    Dimension dim = new Dimension(width, labelHeight);
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(dim);
    titledFramePanel.add(label, BorderLayout.NORTH);
    CAS_Frame = new CAS_Frame();
    dim = new Dimension(width, frameHeight);
    CAS_Frame.setPreferredSize(dim);
    titledFramePanel.add(CAS_Frame, BorderLayout.CENTER);
    frameContainer.add(titledFramePanel);
  }

  protected void addSER_Frame(String labelText, int width) {
    JPanel titledFramePanel = new JPanel(new BorderLayout());
    Dimension dim = new Dimension(width, labelHeight);
    JLabel label = new JLabel(labelText);
    label.setPreferredSize(dim);
    titledFramePanel.add(label, BorderLayout.NORTH);
    // This panel receives the ser device, so ser must be set before this method is called.
    SER_Frame = new SER_Frame(ser);
    dim = new Dimension(width, frameHeight);
    SER_Frame.setPreferredSize(dim);
    titledFramePanel.add(SER_Frame, BorderLayout.CENTER);
    frameContainer.add(titledFramePanel);
  }


  /**
   * Shared switch read at the top of dispatchKeyEvent; while false every key event passes to Swing
   * untouched.
   */
  private static boolean KeyDispatcherEnabled = true;

  /**
   * Called when a tool, dialog or the memory editor should get the keys instead of the emulated
   * keyboard.
   */
  public static void disableKeyDispatcher() {
    KeyDispatcherEnabled = false;
  }

  /**
   * Called on controller activation, so emulated keyboard input resumes when the main window comes
   * back to the front.
   */
  public static void enableKeyDispatcher() {
    KeyDispatcherEnabled = true;
  }

  /**
   * Modifier states are set on key press and cleared on key release by the dispatcher, so a later
   * key knows which modifiers are held.
   */
  private boolean CommandMode = false;
  private boolean ControlMode = false;
  private boolean OptionMode = false;
  private boolean ShiftMode = false;
  /**
   * Single About window, built on first use and reused afterwards.
   */
  protected static JFrame about;

  public static void main(String args[]) {

    // Both properties are set before any AWT window exists, so macOS puts the menu bar at the
    // screen top and names the app.
    System.setProperty("apple.laf.useScreenMenuBar", "true");
    System.setProperty("apple.awt.application.name", "NKC Emulator");

    try {
      // Nimbus is used when installed; otherwise the default look and feel stays.
      for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
        if ("Nimbus".equals(info.getName())) {
          UIManager.setLookAndFeel(info.getClassName());
          break;
        }
      }
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
      // A look-and-feel failure is only logged; startup goes on with the default.
      Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
    }

    /* Create and display the form */
    EventQueue.invokeLater(() -> {
      // The controller is built on the event thread, since its constructor creates Swing
      // components and shows dialogs.
      new Controller().setVisible(true);
    });

  }

  /**
   * Keyboard dispatcher: tracks the modifier keys and translates host key
   * events into NKC key codes (cursor keys, control codes, umlauts).
   */
  private class TDispatcher implements KeyEventDispatcher
  {

    /**
     * Returning true stops further dispatch, so the focused component never sees the key;
     * returning false lets Swing go on, with consume marking handled events.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
      // While disabled, no key is translated and no modifier state changes.
      if (!KeyDispatcherEnabled) {
        return false;
      }
      // keyCode picks the physical key for control and cursor mapping, the extended code tells
      // umlaut keys apart, and keyChar gives the typed character for the default case.
      int keyCode = e.getKeyCode();
      int keyCodeExt = e.getExtendedKeyCode(); // also OPtion, SHIFT keys
      int keyEvent = e.getID();
      char keyChar = e.getKeyChar();

      // Only key presses produce keys for the emulated keyboard; typed events fall through to the
      // final return.
      if (keyEvent == KeyEvent.KEY_PRESSED) {
        // Modifier presses only record state and are passed on to Swing.
        switch (keyCode) {
          case KeyEvent.VK_SHIFT:
            ShiftMode = true;
            return false;
          case KeyEvent.VK_ALT:
            OptionMode = true;
            return false;
          case KeyEvent.VK_ALT_GRAPH:
            OptionMode = true;
            return false;
          case KeyEvent.VK_META:
            CommandMode = true;
            return false;
          case KeyEvent.VK_CONTROL:
            ControlMode = true;
            return false;
        }
        // With Command held, arrows send one set of cursor codes and V pastes; any other key is
        // dropped here and, unless Control is also held, produces nothing.
        if (CommandMode) {  
            // cursor mapping with command key
            switch (keyCode) 
            {
                case KeyEvent.VK_LEFT: // 37 = LEFT -> 0x01
                  e.consume();
                  key.storeNewKey(0x01);
                  return false;
                case KeyEvent.VK_UP:   // 38 = UP -> 0x12
                  e.consume();
                  key.storeNewKey(0x12);
                  return false;
                case KeyEvent.VK_RIGHT:  // 39 = RIGHT -> 0x06
                  e.consume();
                  key.storeNewKey(0x06);
                  return false;
                case KeyEvent.VK_DOWN:  // 40 = DOWN -> 0x03
                  e.consume();
                  key.storeNewKey(0x03);
                  return false;
                // Command+Shift+V pastes in upper case, because ShiftMode is passed as
                // toUpperCase.
                case KeyEvent.VK_V: //paste
                  e.consume();
                  pasteClipboard(ShiftMode);
                  return false;
            }
        }

        // With Control held every key is consumed and sent as its key code minus 64, so Ctrl+C
        // (VK_C = 67) gives 3.
        if (ControlMode) {
          switch (keyCode) {
            // Ctrl+P also toggles the printer panel; 0x10 is the same value the general rule
            // gives, since VK_P is 80 and 80 - 64 = 16.
            case KeyEvent.VK_P:
              if (CENT_Frame != null) {
                CENT_Frame.toggleCtrlP();
              }
              e.consume();
              key.storeNewKey(0x10);

              return false;
            default:
              e.consume();
              key.storeNewKey(keyCode - 64);
              return false;
          }
        }

        // With Option held only a diagnostic line is printed; the key is then handled by the plain
        // mapping below.
        if (OptionMode) {
          dumpKey("KEYPRESSED OptionMode", e);
        }

        // Neither Command nor Control held: plain cursor codes, Enter, Escape, umlauts and
        // ordinary characters.
        if (!CommandMode & !ControlMode) {
          switch (keyCode) {// direct keycode
            case KeyEvent.VK_LEFT:
              e.consume();
              key.storeNewKey(0x13);
              return false;
            case KeyEvent.VK_UP:
              e.consume();
              key.storeNewKey(0x05);
              return false;
            case KeyEvent.VK_RIGHT:
              e.consume();
              key.storeNewKey(0x04);
              return false;
            case KeyEvent.VK_DOWN:
              e.consume();
              key.storeNewKey(0x18);
              return false;
            case KeyEvent.VK_ENTER:
              e.consume();
              key.storeNewKey(0x0D);
              // Enter returns true, so the focused Swing component does not also receive it.
              return true;
            // Escape is sent as the pair 0x0B then 'X'.
            case KeyEvent.VK_ESCAPE:
              e.consume();
              key.storeNewKey(0x0B);
              key.storeNewKey('X');
              return false;
          }

          // Umlaut keys become two-letter pairs, in capitals with Shift and small letters without;
          // ß has only an unshifted case.
          if (ShiftMode) {
            switch (keyCodeExt)// extended code
            {
              case 16777412:  //Shift-Ä
                e.consume();
                key.storeNewKey('A'); // UMLAUT
                key.storeNewKey('E');
                return true;
              case 16777430: //Shift-Ö
                e.consume();
                key.storeNewKey('O'); // UMLAUT
                key.storeNewKey('E');
                return true;
              case 16777468: //shift-Ü
                e.consume();
                key.storeNewKey('U'); // UMLAUT
                key.storeNewKey('E');
                return true;
            }
          } else {
            switch (keyCodeExt)// extended code
            {
              case 16777412:  //ä
                e.consume();
                key.storeNewKey('a'); // UMLAUT small
                key.storeNewKey('e');
                return true;
              case 16777430: //ö
                e.consume();
                key.storeNewKey('o'); // UMLAUT small
                key.storeNewKey('e');
                return true;
              case 16777468: //ü
                e.consume();
                key.storeNewKey('u'); // UMLAUT small
                key.storeNewKey('e');
                return true;
              case 16777439: //ß
                e.consume();
                key.storeNewKey('s'); 
                key.storeNewKey('s');
                return true;
            }
          }
          // Any other key sends its typed character and is kept from Swing by returning true.
          e.consume();
          key.storeNewKey(keyChar);
          return true;

        }
      }

      // Releases clear the modifier flags; releasing any other key does nothing.
      if (keyEvent == KeyEvent.KEY_RELEASED) {
        // ALWAYS CHECK ALL SPECIAL KEYS
        switch (keyCode) {
          case KeyEvent.VK_SHIFT:
            ShiftMode = false;
            return false;
          case KeyEvent.VK_ALT:
            OptionMode = false;
            return false;
          case KeyEvent.VK_ALT_GRAPH:
            OptionMode = false;
            return false;
          case KeyEvent.VK_META:
            CommandMode = false;
            return false;
          case KeyEvent.VK_CONTROL:
            ControlMode = false;
            return false;
        }
      }

      // Everything not handled above, including typed events, goes on to Swing unchanged.
      return false;
    }

    /**
     * Prints key code, extended code and event type to standard output for inspecting keys pressed
     * with Option.
     */
    private void dumpKey(String message, KeyEvent e) {
      System.out.println(String.format("%s: KeyCode=%d (0x%02X)  ExtendedKeyCode=%d  (0x%04X)  Pressed=%b  Released=%b  Typed==%b",
              message,
              e.getKeyCode(),
              e.getKeyCode(),
              e.getExtendedKeyCode(),
              e.getExtendedKeyCode(),
              e.getID() == KeyEvent.KEY_PRESSED,
              e.getID() == KeyEvent.KEY_RELEASED,
              e.getID() == KeyEvent.KEY_TYPED));
    }

  }

  /**
   * paste data from copy buffer to NKC key buffer if params toUpperCase = true
   * then lowercase are converted to uppercase
   *
   * @param toUpperCase
   */
  protected void pasteClipboard(boolean toUpperCase) {
    // Text is read from the system clipboard through ClipboardHandler and fed to the keyboard one
    // character at a time.
    String clp = ClipboardHandler.getClipboardContents();

    // put a space into every empty line
    String regex = "(?m)^(\\r?\\n|\\r\\n?)";
    // In multiline mode ^ matches at each line start, so a line break at a line start, meaning an
    // empty line, gets a space in front: "A\n\nB" becomes "A\n \nB".
    clp = clp.replaceAll(regex, " $1");

    // Uppercasing happens before the character mapping, so a pasted ä arrives as Ä and is sent as
    // "AE".
    if (toUpperCase) {
      clp = clp.toUpperCase();
    }
    for (int i = 0; i < clp.length(); i++) {
      char ch = clp.charAt(i);
      pasteCharacter(ch);
    }
  }

  /**
   * Maps one pasted character to one or more keyboard codes, matching the umlaut pairs used for
   * typed keys.
   */
  private void pasteCharacter(char ch) {
    switch (ch) {
      // Newline becomes carriage return 0x0D, the same code Enter sends.
      case '\n': // Newline
        key.storeNewKey(0x0D);
        break;
      // A tab expands to four spaces.
      case '\t': // Tab
        key.storeNewKey(' ');
        key.storeNewKey(' ');
        key.storeNewKey(' ');
        key.storeNewKey(' ');
        break;
      case 'ä': // Kleine Umlaute
        key.storeNewKey('a');
        key.storeNewKey('e');
        break;
      case 'ö': // Kleine Umlaute
        key.storeNewKey('o');
        key.storeNewKey('e');
        break;
      case 'ü': // Kleine Umlaute
        key.storeNewKey('u');
        key.storeNewKey('e');
        break;
      case 'ß':
        key.storeNewKey('s');
        key.storeNewKey('s');
        break;
      case 'Ä': // Grosse Umlaute
        key.storeNewKey('A');
        key.storeNewKey('E');
        break;
      case 'Ö': // Grosse Umlaute
        key.storeNewKey('O');
        key.storeNewKey('E');
        break;
      case 'Ü': // Grosse Umlaute
        key.storeNewKey('U');
        key.storeNewKey('E');
        break;
      // Every other character, including a carriage return, goes to the keyboard unchanged.
      default:
        key.storeNewKey(ch);
        break;
    }
  }


  protected static void showAboutDialog() {
    // Built once with two listeners: minimizing is undone, and losing activation hides the window;
    // later calls only make it visible again.
    if (about == null) {
      about = new About();
      about.addWindowStateListener((WindowEvent e) -> {
        // An iconified About window is restored instead of minimized.
        if (Frame.ICONIFIED == e.getNewState()) {
          about.setExtendedState(JFrame.NORMAL);
        }
      });
      // Clicking anywhere else hides the About window, and the next call shows the same instance.
      about.addWindowListener(new WindowAdapter() {
        @Override
        public void windowDeactivated(WindowEvent e) {
          about.setVisible(false);
        }
      });
    } else {
      about.setVisible(true);
    }
  }

}
