/*
 * Builds the program's menu bar with Edit, Run, View, Tools and Help menus; each entry calls into
 * the Controller, and most have a shortcut on the platform's menu modifier. The menus live in the
 * menubar field, which getJMenuBar hands out. The update method reads the controller's run and
 * trace state to relabel the run entry, switch stepping on or off, and show or hide the trace
 * entries. The constructor calls update once, the run entry calls it after each toggle, and window
 * focus handlers such as MemMap's call it before taking the bar.
 */
package NKC;

import NKC.hardware.GDP64K_Screen;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class Menu extends JMenuBar
{
    /**
     * Target of every entry except screenshot, trace select, trace copy and about, which call
     * static methods instead.
     */
    private final Controller controller;
    
    /**
     * The menus are added to this separate bar, not to this object itself, and getJMenuBar returns
     * it.
     */
    private final JMenuBar menubar;
    private final JMenu     edit;
    private final JMenuItem trace_select;
    private final JMenuItem trace_copy;
    private final JMenuItem edit_paste;
    private final JMenuItem edit_screenshot;
    private final JMenu     exec;
    private final JMenuItem exec_reset;
    private final JMenuItem exec_run;
    private final JMenuItem exec_stepin;
    private final JMenuItem exec_stepover;
    private final JMenuItem exec_stepout;
    private final JMenu     view;
    private final JMenuItem view_hexedit;
    private final JMenuItem view_memmap;
    private final JMenuItem view_trace;
    private final JMenuItem view_screen;
    private final JMenuItem view_screen_auto;
    private final JMenuItem view_screen_1;
    private final JMenuItem view_screen_2;
    private final JMenuItem view_screen_3;
    private final JMenuItem view_screen_4;
    private final JMenu     tools;
    private final JMenuItem tools_hextobin;
    private final JMenuItem tools_bintohex;
    private final JMenuItem tools_filesplitter;
    private final JMenuItem tools_filejoiner;
    private final JMenuItem tools_diskexplorer;
    private final JMenu     help;
    private final JMenuItem help_about;
    
    /**
     * The toolkit's menu shortcut mask, Command on macOS and Control on most other systems; every
     * accelerator below combines it with one key.
     */
    private final int keyModifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    
    /**
     * All labels come from Controller.bundle, so it must hold every MENU_ key used here. The
     * controller must already answer isRunning and isTraceVisible, because update runs at the end.
     */
    public Menu(Controller control)
    {
        controller  = control;
        
        menubar     = new JMenuBar();
        
        edit        = new JMenu(Controller.bundle.getString("MENU_EDIT"));
        edit_paste  = new JMenuItem(Controller.bundle.getString("MENU_EDIT_PASTE"));
        edit_paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, keyModifier));
        // As Command-V in the key dispatcher: Shift makes the pasted text upper case.
        edit_paste.addActionListener((ActionEvent ev) ->
                controller.pasteClipboard((ev.getModifiers() & ActionEvent.SHIFT_MASK) != 0));
        // Menu key + G copies the screen through a static GDP64K_Screen call that needs no
        // controller.
        edit_screenshot  = new JMenuItem(Controller.bundle.getString("MENU_EDIT_SCREENSHOT"));
        edit_screenshot.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, keyModifier));
        edit_screenshot.addActionListener(
                (ActionEvent ev) -> GDP64K_Screen.copyScreenToClipboard());
        // Select-all and copy act on the trace and are only shown while the trace window is
        // visible; see update.
        trace_select = new JMenuItem(Controller.bundle.getString("MENU_EDIT_TRACE_SELECT"));
        trace_select.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, keyModifier));
        trace_select.addActionListener((ActionEvent ev) ->
        {
            Trace.selectAll();
        });
        trace_copy  = new JMenuItem(Controller.bundle.getString("MENU_EDIT_TRACE_COPY"));
        trace_copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, keyModifier));
        trace_copy.addActionListener((ActionEvent ev) ->
        {
            Trace.copySelection();
        });
        // Edit menu order: paste, screenshot, then the two trace entries, each group set off by a
        // separator.
        edit.add(edit_paste);
        edit.addSeparator();
        edit.add(edit_screenshot);
        edit.addSeparator();
        edit.add(trace_select);
        edit.add(trace_copy);
        menubar.add(edit);
        
        exec          = new JMenu(Controller.bundle.getString("MENU_RUN"));
        exec_run      = new JMenuItem(Controller.bundle.getString("MENU_RUN_START"));
        exec_run.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, keyModifier));
        // The run entry toggles between start and stop, so update runs right after toggleRun to
        // swap its label and the step entries' enabled state.
        exec_run.addActionListener((ActionEvent ev) ->
        {
            control.toggleRun();
            update();
        });
        // Step in, step out and step over use S, O and E; update disables all three while the
        // program runs.
        exec_stepin   = new JMenuItem(Controller.bundle.getString("MENU_RUN_STEPIN"));
        exec_stepin.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, keyModifier));
        exec_stepin.addActionListener((ActionEvent ev) -> control.doStep());
        exec_stepout = new JMenuItem(Controller.bundle.getString("MENU_RUN_STEPOUT"));
        exec_stepout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, keyModifier));
        exec_stepout.addActionListener((ActionEvent ev) -> control.doStepOut());
        exec_stepover = new JMenuItem(Controller.bundle.getString("MENU_RUN_STEPOVER"));
        exec_stepover.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, keyModifier));
        exec_stepover.addActionListener((ActionEvent ev) -> control.doStepOver());
        exec_reset    = new JMenuItem(Controller.bundle.getString("MENU_RUN_RESET"));
        exec_reset.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, keyModifier));
        // Reset uses menu key + X and stays enabled whether or not the program runs.
        exec_reset.addActionListener((ActionEvent ev) -> control.doReset());
        exec.add(exec_run);
        exec.addSeparator();
        exec.add(exec_stepin);
        exec.add(exec_stepout);
        exec.add(exec_stepover);
        exec.addSeparator();
        exec.add(exec_reset);
        menubar.add(exec);
        
        view = new JMenu(Controller.bundle.getString("MENU_VIEW"));
        // Menu key + M toggles the screen window.
        view_screen = new JMenuItem(Controller.bundle.getString("MENU_VIEW_MONITOR"));
        view_screen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, keyModifier));
        view_screen.addActionListener((ActionEvent ev) ->
        {
            controller.toggleScreenVisibility();
        });
        // Keys 0 to 4 pass "AUTO" or "1" to "4" to fixScreen; that string is the only difference
        // between these five entries.
        view_screen_auto = new JMenuItem(Controller.bundle.getString("MENU_VIEW_SCREENA"));
        view_screen_auto.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, keyModifier));
        view_screen_auto.addActionListener((ActionEvent ev) ->
        {
            controller.fixScreen("AUTO");
        });
        view_screen_1 = new JMenuItem(Controller.bundle.getString("MENU_VIEW_SCREEN1"));
        view_screen_1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, keyModifier));
        view_screen_1.addActionListener((ActionEvent ev) ->
        {
            controller.fixScreen("1");
        });
        view_screen_2 = new JMenuItem(Controller.bundle.getString("MENU_VIEW_SCREEN2"));
        view_screen_2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, keyModifier));
        view_screen_2.addActionListener((ActionEvent ev) ->
        {
            controller.fixScreen("2");
        });
        view_screen_3 = new JMenuItem(Controller.bundle.getString("MENU_VIEW_SCREEN3"));
        view_screen_3.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, keyModifier));
        view_screen_3.addActionListener((ActionEvent ev) ->
        {
            controller.fixScreen("3");
        });
        view_screen_4 = new JMenuItem(Controller.bundle.getString("MENU_VIEW_SCREEN4"));
        view_screen_4.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, keyModifier));
        view_screen_4.addActionListener((ActionEvent ev) ->
        {
            controller.fixScreen("4");
        });
        // The trace, hex edit and memory map windows toggle with T, D and P.
        view_trace = new JMenuItem(Controller.bundle.getString("MENU_VIEW_TRACE"));
        view_trace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, keyModifier));
        view_trace.addActionListener((ActionEvent ev) ->
        {
            controller.toggleTraceVisibility();
        });
        view_hexedit = new JMenuItem(Controller.bundle.getString("MENU_VIEW_HEXEDIT"));
        view_hexedit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, keyModifier));
        view_hexedit.addActionListener((ActionEvent ev) ->
        {
            controller.toggleHexEditVisibility();
        });
        view_memmap = new JMenuItem(Controller.bundle.getString("MENU_VIEW_MEMMAP"));
        view_memmap.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, keyModifier));
        view_memmap.addActionListener((ActionEvent ev) ->
        {
            controller.toggleMemMapVisibility();
        });
        view.add(view_screen);
        view.add(view_screen_auto);
        view.add(view_screen_1);
        view.add(view_screen_2);
        view.add(view_screen_3);
        view.add(view_screen_4);
        view.addSeparator();
        view.add(view_trace);
        view.add(view_hexedit);
        view.add(view_memmap);
        menubar.add(view);
        
        // Tools entries have no accelerators and only start the matching tool through the
        // controller. They are added in a different order than built: the two converters, then
        // splitter and joiner, then the disk explorer.
        tools = new JMenu(Controller.bundle.getString("MENU_TOOLS"));
        
        tools_filesplitter = new JMenuItem(Controller.bundle.getString("MENU_TOOLS_FILESPLITTER"));
        tools_filesplitter.addActionListener((ActionEvent ev) ->
        {
            controller.startFileSplitter();
        });
        tools_filejoiner = new JMenuItem(Controller.bundle.getString("MENU_TOOLS_FILEJOINER"));
        tools_filejoiner.addActionListener((ActionEvent ev) ->
        {
            controller.startFileJoiner();
        });
        tools_diskexplorer = new JMenuItem(Controller.bundle.getString("MENU_TOOLS_DISKEXPLORER"));
        tools_diskexplorer.addActionListener((ActionEvent ev) ->
        {
            controller.startDiskExplorer();
        });
        tools_hextobin = new JMenuItem(Controller.bundle.getString("MENU_TOOLS_HEXTOBIN"));
        tools_hextobin.addActionListener((ActionEvent ev) ->
        {
            controller.startHexToBinConverter();
        });
        tools_bintohex   = new JMenuItem(Controller.bundle.getString("MENU_TOOLS_BINTOHEX"));
        tools_bintohex.addActionListener((ActionEvent ev) ->
        {
            controller.startBinToHexConverter();
        });
        
        tools.add(tools_hextobin);
        tools.add(tools_bintohex);
        tools.addSeparator();
        tools.add(tools_filesplitter);
        tools.add(tools_filejoiner);
        tools.addSeparator();
        tools.add(tools_diskexplorer);
        menubar.add(tools);
        
        help = new JMenu(Controller.bundle.getString("MENU_HELP"));
        
        help_about = new JMenuItem(Controller.bundle.getString("MENU_HELP_ABOUT"));
        help_about.addActionListener((ActionEvent ev) ->
        {
            // A static call, so the about dialog does not go through the controller.
            Controller.showAboutDialog();
        });
        
        help.add(help_about);
        menubar.add(help);
        
        // Sets the run label and the enable and visibility states once, so the menu matches the
        // controller before it is first shown.
        update();
    }
    
    /**
     * Returns the bar holding the menus, which windows pass to setJMenuBar.
     */
    public final JMenuBar getJMenuBar()
    {
        return menubar;
    }
    
    /**
     * Final, so the call from the constructor always runs this body. While the program runs, the
     * run entry reads stop and the three step entries are disabled; otherwise it reads start and
     * they are enabled. Reset, view and tools entries are left as they are.
     */
    public final void update()
    {
        if (controller.isRunning())
        {
            exec_run.setText(Controller.bundle.getString("MENU_RUN_STOP"));
            exec_stepin.setEnabled(false);
            exec_stepover.setEnabled(false);
            exec_stepout.setEnabled(false);
        }
        else
        {
            exec_run.setText(Controller.bundle.getString("MENU_RUN_START"));
            exec_stepin.setEnabled(true);
            exec_stepover.setEnabled(true);
            exec_stepout.setEnabled(true);
        }
        // With the trace hidden, the Edit menu shows only paste and screenshot.
        boolean traceVisible = controller.isTraceVisible();
        trace_select.setVisible(traceVisible);
        trace_copy.setVisible(traceVisible);
    }
}
