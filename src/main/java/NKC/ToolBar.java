/*
 * Builds the main window's tool bar and forwards each button to a Controller method, keeping no
 * emulation state of its own. The constructor reads controller.config for the configuration list
 * and Controller.bundle for every label, so both must be ready first. The dropdown and toggles are
 * public so other code can set their state, and updateToolbar has to be called after a run state
 * change because nothing here listens for it.
 */
package NKC;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Tool bar of the main window: configuration choice, run control, helper windows and the GDP
 * screen selection.
 */
public class ToolBar extends JToolBar {

    private final Controller controller;

    public final JComboBox<String> configDropdown;
    private final JButton runButton, stepInButton, stepOverButton, stepOutButton;
    public final JToggleButton toggleScreen, toggleTrace, toggleHexEdit, toggleMemMap;
    public final JToggleButton screenAuto, screen1, screen2, screen3, screen4;

    public ToolBar(Controller control) {
        controller = control;
        setFloatable(false);

        // The names are copied into the box once, so a configuration added later shows only in a
        // newly built bar.
        configDropdown = new JComboBox<>(controller.config.getConfigFiles().toArray(new String[0]));
        configDropdown.setToolTipText(Controller.bundle.getString("TB_CONFIG_TTT"));
        // A JToolBar's box layout stretches components up to their maximum size, so capping it at
        // the preferred size keeps the box from filling the bar.
        configDropdown.setMaximumSize(configDropdown.getPreferredSize());
        // The Controller selects the configuration in use itself; only another name switches.
        configDropdown.addActionListener((ActionEvent ev) -> {
            Object name = configDropdown.getSelectedItem();
            // JComboBox fires this listener on programmatic selection too, so the Controller
            // selecting the active configuration, whose stored name defaults to "DEFAULT",
            // triggers no switch.
            if (name != null && !name.equals(Controller.preferences.get("LastConfiguration", "DEFAULT"))) {
                controller.selectConfig(name.toString());
            }
        });
        add(configDropdown);
        addSeparator();

        runButton = button(new JButton(), "TB_RUN", ev -> controller.toggleRun());
        button(new JButton(), "TB_RESET", ev -> controller.doReset());
        stepInButton = button(new JButton(), "TB_STEPIN", ev -> controller.doStep());
        stepOverButton = button(new JButton(), "TB_STEPOVER", ev -> controller.doStepOver());
        stepOutButton = button(new JButton(), "TB_STEPOUT", ev -> controller.doStepOut());
        addSeparator();

        toggleScreen = button(new JToggleButton(), "TB_MONITOR", ev -> controller.showMonitorWindow(((AbstractButton) ev.getSource()).isSelected()));
        // Checked opens the window and unchecked closes it; the button does not follow a window
        // that is closed another way.
        toggleTrace = button(new JToggleButton(), "TB_TRACE", ev -> {
            if (((AbstractButton) ev.getSource()).isSelected()) controller.showTrace(true);
            else controller.closeTrace();
        });
        toggleHexEdit = button(new JToggleButton(), "TB_HEXEDIT", ev -> {
            if (((AbstractButton) ev.getSource()).isSelected()) controller.showHexEdit(true);
            else controller.closeHexEdit();
        });
        toggleMemMap = button(new JToggleButton(), "TB_MEMMAP", ev -> {
            if (((AbstractButton) ev.getSource()).isSelected()) controller.showMemMap(true);
            else controller.closeMemMap();
        });
        addSeparator();

        // The five screen toggles share no ButtonGroup, so selecting one does not clear the
        // others; only Auto starts selected.
        screenAuto = button(new JToggleButton(), "TB_SCREEN_AUTO", ev -> controller.fixScreen("AUTO"));
        screen1 = button(new JToggleButton("1"), null, ev -> controller.fixScreen("1"));
        screen2 = button(new JToggleButton("2"), null, ev -> controller.fixScreen("2"));
        screen3 = button(new JToggleButton("3"), null, ev -> controller.fixScreen("3"));
        screen4 = button(new JToggleButton("4"), null, ev -> controller.fixScreen("4"));
        screenAuto.setSelected(true);
        addSeparator();

        button(new JButton(), "TB_SETTINGS", ev -> controller.openSettings());
    }

    /**
     * Labels a button from the bundle (key and key_TTT), hooks up its action and adds it.
     */
    private <T extends AbstractButton> T button(T button, String key, java.awt.event.ActionListener action) {
        // A null key keeps the text given to the constructor, as for the screen numbers "1" to
        // "4", and sets no tool tip.
        if (key != null) {
            button.setText(Controller.bundle.getString(key));
            button.setToolTipText(Controller.bundle.getString(key + "_TTT"));
        }
        // Buttons keep no focus, so typed keys still reach the emulated keyboard.
        button.setFocusable(false);
        button.addActionListener(action);
        add(button);
        return button;
    }

    /**
     * Shows run or stop; stepping is offered only while the emulation is stopped.
     */
    public void updateToolbar() {
        // Run and step are exclusive: while running, the run button reads Stop and all three step
        // buttons are disabled.
        boolean running = controller.isRunning();
        runButton.setText(Controller.bundle.getString(running ? "TB_STOP" : "TB_RUN"));
        stepInButton.setEnabled(!running);
        stepOverButton.setEnabled(!running);
        stepOutButton.setEnabled(!running);
    }
}
