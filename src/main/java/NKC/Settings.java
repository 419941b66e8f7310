/*
 * Shows a modal dialog that reads the language, window-position and monitor-window options from
 * the shared Controller preferences, preselects matching controls, and on confirm writes them back
 * and restarts the application. The constructor must load the stored values into fields before the
 * UI is built, because building the UI reads those fields. Changing the user folder runs in a
 * nested dialog that stores the new folder at once and can copy resources into it through the
 * Controller. Re-copying the user files and wiping all preferences are separate actions that also
 * end in a restart.
 */
package NKC;

import static NKC.Controller.bundle;
import static NKC.Controller.getUserHome;
import static NKC.Controller.preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.prefs.BackingStoreException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class Settings extends JDialog{

    /**
     * Owner of the preferences and of resource copying; the user-folder dialog also rewrites its
     * appDataPath.
     */
    private final Controller controller;

    //Einstellung: Sprache
    private JComboBox languageSelector;
    /**
     * Mirrors the "SaveWindowPositions" key; it is written back as a boolean in saveSettings.
     */
    private JCheckBox savePositions;

    //Einstellung: Monitor für Fenster+Dialoge
    private JCheckBox monitorPosition;
    /**
     * With monitorPosition above, mirrors the keys "ScreenWindowWithTitle" and
     * "ScreenFixedBelowController".
     */
    private JCheckBox monitorTitleBar;

    //Einstellung: Datei und Ordner
    private JButton userFolderButton;
    /**
     * Shows the user home; it is refreshed each time the folder dialog closes.
     */
    private JLabel userFolderLabel;

    //Datei und Ordner: Dateien zurücksetzen
    private JButton reinitButton;

    //komplett zurücksetzen
    private JButton resetSettingsButton;

    //die geladenen Einstellungen
    private int actualLanguage;
    /**
     * With actualLanguage above, these hold what loadSettings read and only preselect the
     * controls; saveSettings reads the controls, not these fields.
     */
    private boolean screenWithTitle;
    private boolean screenPosiFixed;
    private boolean saveWindowPositions;
    /**
     * Baseline the folder dialog compares against; it changes during a copy attempt and again when
     * a new folder is committed.
     */
    private String actualUserFolder;
    

    /** 
     * produziert die Einstellungen des Benutzers *
     * @param ctrl **/
    public Settings(Controller ctrl){
        this.controller = ctrl;
        
        // Loading must come first: initUI preselects every control from the fields set here.
        loadSettings();
        initUI();
    }
    
    //importiert die aktuellen Programmeinstellungen *
    private void loadSettings(){
        String language = Controller.preferences.get("Language", "DE");
        // A stored code other than the three listed leaves actualLanguage at its default 0, so for
        // example "FR" preselects the first option.
        switch (language) {
            case "DE" -> actualLanguage = 0;
            case "EN" -> actualLanguage = 1;
            case "ES" -> actualLanguage = 2;
        }
        // A missing key falls back to "true"; any stored text other than "true" (ignoring case)
        // parses to false.
        this.saveWindowPositions = Boolean.parseBoolean(preferences.get("SaveWindowPositions", "true"));
        
        
        this.screenWithTitle = Boolean.parseBoolean(preferences.get("ScreenWindowWithTitle", "true"));      
        this.screenPosiFixed = Boolean.parseBoolean(preferences.get("ScreenFixedBelowController", "true"));
        
        this.actualUserFolder = Controller.getUserHome();
    }
    
    //speichert die Einstellungen und startet das Programm neu *
    private void saveSettings(){
        // Indices must follow the option order built in initUI; with no selection the index is -1,
        // no case matches, and the stored language stays unchanged.
        int selectedIndex = languageSelector.getSelectedIndex();
        switch (selectedIndex) {
            case 0 -> Controller.preferences.put("Language", "DE");
            case 1 -> Controller.preferences.put("Language", "EN");
            case 2 -> Controller.preferences.put("Language", "ES");
        }

        // putBoolean stores "true"/"false", which the get plus parseBoolean pairs in loadSettings
        // read back unchanged.
        Controller.preferences.putBoolean("ScreenWindowWithTitle", monitorTitleBar.isSelected());
        Controller.preferences.putBoolean("ScreenFixedBelowController", monitorPosition.isSelected());
        Controller.preferences.putBoolean("SaveWindowPositions", savePositions.isSelected());

        // All preferences are put before the dialog is disposed; the restart stores them.
        dispose();
        RestartSupport.restartApp();
    }
    
    //setzt alle Einstellungen zurück und startet das Programm neu *
    private void resetSettings() {
        //Dialog: Bist du dir sicher?
        int choice = JOptionPane.showConfirmDialog(this,
                bundle.getString("SETTINGS_RESET_DLG_TEXT"),
                bundle.getString("SETTINGS_RESET_DLG_TITLE"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        //wenn nicht, raus aus der Methode
        if (choice != JOptionPane.YES_OPTION) {return;}

        //ansonsten: Einstellungen löschen
        try {
            // clear removes every key of this preference node, including the language and the user
            // data folder; flush pushes the empty state to the backing store before the restart.
            Controller.preferences.clear();
            Controller.preferences.flush();

        } catch (BackingStoreException ex) {
            // On failure the dialog stays open and no restart happens.
            JOptionPane.showMessageDialog(this,
                    "Beim Zurücksetzen der Einstellungen ist ein Fehler aufgetreten:\n" + ex.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);

            System.err.println("resetSettings BackingStoreException: " + ex);
            return;
        }

        //und nat. Neustart
        dispose();
        RestartSupport.restartApp();
    }
    
    
    //deklariereGrößen
    private final int DLG_WIDTH = 470, DLG_HEIGHT = 400;
    private static final int CONTENT_MARGIN = 12;

    //baut UI-Komponente auf *
    private void initUI() {
        //Grunddeklaration Dialogfeld
        setTitle(bundle.getString("SETTINGS_TITLE"));
        setModal(true);

        //Dialogfeld-Size: Höhere für Windowssysteme
        int width = DLG_WIDTH;
        // On Windows the dialog becomes 470 x 420 instead of 470 x 400.
        int height = DLG_HEIGHT + (RestartSupport.isWindows() ? 20 : 0);

        //Größen setzen + allgemeine Attribute von Swingkomponenten
        setSize(width, height);
        // Minimum and maximum equal to the size, together with setResizable(false), keep the
        // dialog at this fixed size.
        setMinimumSize(new Dimension(width, height));
        setMaximumSize(new Dimension(width, height));
        setLocationRelativeTo(null);
        setResizable(false);


        //generiere Hinweisliste
        JEditorPane descriptionText = new JEditorPane();
        // The notice text comes from the bundle as HTML.
        descriptionText.setContentType("text/html");
        descriptionText.setText(bundle.getString("SETTINGS_NOTICE"));
        descriptionText.setEditable(false);
        descriptionText.setMargin(new Insets(5, 10, 5, 10));
        // Disabling the pane keeps it from taking focus or input; the disabled text colour keeps
        // it readable instead of greyed out.
        descriptionText.setEnabled(false);
            descriptionText.setDisabledTextColor(Color.DARK_GRAY);


        /* => Entwürfe der Setting-Komponenten => */

        //Entwurf: Comboboxen zur Einstellung der Sprache
        languageSelector = new JComboBox<>(new String[]{bundle.getString("SETTINGS_LANG_OPT1"), bundle.getString("SETTINGS_LANG_OPT2"), bundle.getString("SETTINGS_LANG_OPT3")});
        // actualLanguage was set by loadSettings, so the stored language is preselected.
        languageSelector.setSelectedIndex(actualLanguage);

        //Entwurf: Speichern der Fensterpositionen
        savePositions = new JCheckBox(bundle.getString("SETTINGS_SAVE_POSI_CHK"));
        savePositions.setSelected(saveWindowPositions);

        //Entwurf: Fenster mit Titelleiste
        monitorTitleBar = new JCheckBox(bundle.getString("SETTINGS_GDP_TITLE_CHK"));
        monitorTitleBar.setSelected(screenWithTitle);

        //Entwurf: Fenster unterhalb des Controllers fixieren
        monitorPosition = new JCheckBox(bundle.getString("SETTINGS_GDP_DOCK_CHK"));
        monitorPosition.setSelected(screenPosiFixed);

        //Entwurf: Button zur Wahl des UserFolders + Label für den aktuellen UserFolder
        userFolderButton = new JButton(bundle.getString("SETTINGS_USERFOLDER_BUTTON"));
        // selectUserFolder returns only after its modal dialog closes, so the label is refreshed
        // after any change is stored.
        userFolderButton.addActionListener(e -> { selectUserFolder(this); userFolderLabel.setText(getUserHome());});
        userFolderLabel = new JLabel(getUserHome());

        //Entwurf: ReInit
        reinitButton = new JButton(bundle.getString("SETTINGS_COPYFILES_BUTTON"));
        reinitButton.addActionListener(e -> initUserFiles());

        //Entwurf: RESET.
        resetSettingsButton = new JButton(bundle.getString("SETTINGS_RESET_BUTTON"));
        resetSettingsButton.addActionListener(e -> resetSettings());



        //PANEL: Erzeuge ein Panel für die Einstellungen inklusive Labels
        JPanel settingsPanel = new JPanel();
        settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
        settingsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Each call appends one label/control row below the previous one, in this order.
        addSetting(settingsPanel, bundle.getString("SETTINGS_LANG_LBL"), languageSelector);
        addSetting(settingsPanel, bundle.getString("SETTINGS_SAVE_POSI_LBL"), savePositions);
        addSetting(settingsPanel, bundle.getString("SETTINGS_GDP_TITLE_LBL"), monitorTitleBar);
        addSetting(settingsPanel, bundle.getString("SETTINGS_GDP_DOCK_LBL"), monitorPosition);
        addSetting(settingsPanel, bundle.getString("SETTINGS_USERFOLDER_LBL"), userFolderButton);
        addSetting(settingsPanel, bundle.getString("SETTINGS_USERFOLDER_AKTLBL"), userFolderLabel);
        addSetting(settingsPanel, bundle.getString("SETTINGS_COPYFILES_LBL"), reinitButton);
        addSetting(settingsPanel, bundle.getString("SETTINGS_RESET_LBL"), resetSettingsButton);

        // Glue takes up spare vertical space so the rows stay packed at the top.
        settingsPanel.add(Box.createVerticalGlue());



        //füge Einstellungen in 'ScrollPanel' ein
        JScrollPane scrollPane = new JScrollPane(settingsPanel);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Rows are never scrolled sideways and must fit the fixed width.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));



        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(scrollPane, BorderLayout.CENTER);


        //Panel für Speichern/Abbrechen im statusBarStyle
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT)){
            @Override
            protected void paintComponent(Graphics g) {
                // Draws a separator line along the top edge, across the full dialog width, above
                // the buttons.
                super.paintComponent(g);
                // Zeichne eine horizontale Linie, die durch die ganze Breite geht
                g.drawLine(0, 0, DLG_WIDTH, 0);
            }
        };
        //generiere den Speichern-Button
        JButton okButton = new JButton(bundle.getString("SETTINGS_CONFIRM_BUTTON"));
        // saveSettings already disposes the dialog and restarts the application.
        okButton.addActionListener(e -> {
                saveSettings();
                dispose();
            });
        //generiere den Abbrechen-Button
        JButton cancelButton = new JButton(bundle.getString("SETTINGS_CANCEL_BUTTON"));
        // Closes without writing anything; a user folder picked earlier was already stored by its
        // own dialog.
        cancelButton.addActionListener(e -> dispose());
        //füge Komponente hinzu
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);


        // Füge alle Elemente dem Dialog hinzu
        getContentPane().add(descriptionText, BorderLayout.NORTH);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);


        setLocationRelativeTo(null);
    }

    // Dialog bauen und den Ordner verändern mit Kopieren Option in den neuen Ordner
    private void selectUserFolder(Dialog settingsDialog) {
        // The folder as it was when this dialog opened; the OK handler and the enable check
        // compare against it.
        String current = this.actualUserFolder;

        //Grunddeklaration für modales Dialogfenster
        JDialog dlg = new JDialog(settingsDialog, bundle.getString("SETTINGS_USER_DLG_TITLE"), Dialog.ModalityType.DOCUMENT_MODAL);
        // DOCUMENT_MODAL blocks input to the settings dialog while this one is open.
        dlg.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        dlg.setResizable(false);

        //Komponenten des Dialogfeldes
        JLabel lblNew = new JLabel(bundle.getString("SETTINGS_USER_DLG_LABEL"));
        lblNew.setAlignmentX(Component.LEFT_ALIGNMENT);

        JTextField pathField = new JTextField(current, 30);
        // The path can only change through the Browse button.
        pathField.setEditable(false);
        pathField.setMaximumSize(new Dimension(Integer.MAX_VALUE, pathField.getPreferredSize().height));

        JButton browse = new JButton(bundle.getString("SETTINGS_USER_DLG_BUTTON"));

        JCheckBox copyDefaults = new JCheckBox(bundle.getString("SETTINGS_USER_CHK_COPY"), true);
        copyDefaults.setAlignmentX(Component.LEFT_ALIGNMENT);
        JCheckBox overwrite = new JCheckBox(bundle.getString("SETTINGS_USER_CHK_OVER"), false);
        overwrite.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Starts enabled because copying is preselected; the listener below keeps it in step.
        overwrite.setEnabled(copyDefaults.isSelected());

        JButton ok = new JButton(bundle.getString("SETTINGS_USER_BUT_SAVE"));
        JButton cancel = new JButton(bundle.getString("SETTINGS_USER_BUT_CANCEL"));
        // OK stays disabled until a folder different from the current one is chosen.
        ok.setEnabled(false);

        //Center-Container für Layout
        JPanel pathRow = new JPanel(new BorderLayout(8, 0));
        pathRow.add(pathField, BorderLayout.CENTER);
        pathRow.add(browse, BorderLayout.EAST);
        pathRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setBorder(BorderFactory.createEmptyBorder(CONTENT_MARGIN, CONTENT_MARGIN, CONTENT_MARGIN, CONTENT_MARGIN));

        center.add(lblNew);
        center.add(Box.createVerticalStrut(4));
        center.add(pathRow);
        center.add(Box.createVerticalStrut(10));
        center.add(copyDefaults);
        center.add(overwrite);

        center.setAlignmentX(Component.LEFT_ALIGNMENT);

        //Buttonbereich (Abbrechen + speichern)
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancel);
        buttons.add(ok);

        //Fenster erstellen
        dlg.getContentPane().add(center, BorderLayout.CENTER);
        dlg.getContentPane().add(buttons, BorderLayout.SOUTH);


        //Anpassung des 'Ok-Buttons' entsprechend der Verschiedenheit zum Ausgangswert
        Runnable updateOkEnabled = () -> {
            // Both sides are made absolute and normalized, so for example "/home/u/." and
            // "/home/u" compare equal and OK stays disabled.
            Path newPath = Paths.get(pathField.getText()).toAbsolutePath().normalize();
            Path oldPath = Paths.get(current).toAbsolutePath().normalize();
            ok.setEnabled(!newPath.equals(oldPath));
        };

        //Ordnerwahl-Button
            browse.addActionListener(e -> {
                JFileChooser fc = new JFileChooser();
                fc.setDialogTitle(bundle.getString("SETTINGS_USER_FILE_TITLE"));
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setAcceptAllFileFilterUsed(false);
                fc.setApproveButtonText(bundle.getString("SETTINGS_USER_FILE_BUTTON"));
                fc.setApproveButtonToolTipText(bundle.getString("SETTINGS_USER_FILE_TTT"));
                // The chooser opens in the folder currently shown in the field.
                fc.setCurrentDirectory(new File(pathField.getText()));

                if (fc.showOpenDialog(dlg) == JFileChooser.APPROVE_OPTION) {
                    File sel = fc.getSelectedFile();
                    pathField.setText(sel.getAbsolutePath());
                    // Re-checks OK after each chosen folder, since choosing the original folder
                    // again must disable it.
                    updateOkEnabled.run();
                }
            });

        //Überschreiben ist nur wählbar, wenn kopiert wird
        copyDefaults.addActionListener(e -> overwrite.setEnabled(copyDefaults.isSelected()));

        //'save pressed' -> Kopieranweisung + Veränderung des Getters
        ok.addActionListener(e -> {

            String targetStr = pathField.getText();
            // Same normalization as updateOkEnabled, so the two checks agree.
            Path target = Paths.get(targetStr).toAbsolutePath().normalize();
            Path old = Paths.get(current).toAbsolutePath().normalize();

            //falls sie gleich sind: nur schließen
            if (target.equals(old)) {
                dlg.dispose();
                return;
            }

            boolean commit = true;

            //falls der kopierbutton 'ein' ist
            if (copyDefaults.isSelected()) {

                // Kept so that a failed copy can roll back both the folder and the Controller
                // path.
                String oldUserFolder = this.actualUserFolder;

                try {
                    //temporäre Änderung des Ordners
                    this.actualUserFolder = target.toString();
                    // The copy target is the NKCEmu subfolder of the chosen folder, for example
                    // "/data" gives "/data/NKCEmu"; it is set before copyRessources runs.
                    controller.appDataPath = target.resolve("NKCEmu");

                    //Kopieren
                    controller.copyRessources(overwrite.isSelected());

                } catch (IOException ex) {
                    // The rollback rebuilds appDataPath from the old folder plus "NKCEmu".
                    this.actualUserFolder = oldUserFolder;
                    controller.appDataPath = Paths.get(oldUserFolder, "NKCEmu");
                    // With commit false the dialog stays open, so the user can choose another
                    // folder or cancel.
                    commit = false;

                    JOptionPane.showMessageDialog(dlg,
                            "Fehler beim Kopieren:\n" + ex.getMessage(),
                            "Kopierfehler",
                            JOptionPane.ERROR_MESSAGE);
                }
            }

            //dauerhafte Änderung des Getters:
            if (commit){
                // When copying is unchecked this branch runs directly: the folder is stored
                // without a copy, and appDataPath is not changed here.
                this.actualUserFolder = target.toString();
                preferences.put("UserDataFolder", this.actualUserFolder);

                dlg.dispose();
            }
        });

        //Cancel schließt einfach nur das Fenster
        cancel.addActionListener(e -> dlg.dispose());


        //setzen und anwenden
        dlg.pack();
        dlg.setLocationRelativeTo(settingsDialog);
        // Sets OK's state before showing; setVisible on this modal dialog blocks until it is
        // disposed.
        updateOkEnabled.run();
        dlg.setVisible(true);
        
    }

    //setzt die Benutzerdateien nach Rückfrage zurück und startet neu
    private void initUserFiles() {
        //schließe das Settings
        dispose();

        //dialog abrufen
        String[] options = {bundle.getString("COPYFILES_DLG_CANCEL"), bundle.getString("COPYFILES_DLG_CONFIRM")};
        // The settings dialog is already disposed, so there is no parent. The call returns the
        // index of the clicked option, so Confirm (index 1) equals NO_OPTION's value 1; closing
        // the window returns CLOSED_OPTION (-1) and counts as cancel.
        int result = JOptionPane.showOptionDialog(
                null,
                bundle.getString("COPYFILES_DLG_TEXT"),
                bundle.getString("COPYFILES_DLG_TITLE"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]
        );

        //Handlungsweg je nach Option (Index 1 = Bestätigen)
        boolean confirmed = (result == JOptionPane.NO_OPTION);

        //kopiere oder mache nichts.
        if (!confirmed) {return;}

        // Copies with overwrite on, replacing existing user files, and restarts only if the copy
        // succeeds.
        try {
            controller.copyRessources(true);

            dispose();
            RestartSupport.restartApp();

        } catch (IOException e) {
            // On failure the error is shown without a parent and no restart happens.
            JOptionPane.showMessageDialog(null,
                    "Fehler beim Kopieren:\n" + e.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Counts the rows added so far; each addSetting call increments it.
     */
    private int row = 0;

    // Methode zur Erstellung einer Einstellung
    private void addSetting(JPanel panel, String label, JComponent inputField) {
        // Each setting gets its own grid panel, so the label and its control share one line that
        // is stacked by the outer BoxLayout.
        JPanel settingPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // Abstand innerhalb des Elements
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.LINE_START;  // Label am Zeilenanfang
        // Spare width is split 40/60 between the label and the control columns.
        gbc.weightx = 0.4;  // Gewicht für die Breite
        settingPanel.add(new JLabel(label), gbc);

        gbc.gridx = 1;
        gbc.weightx = 0.6;  // Gewicht für die Breite
        gbc.anchor = GridBagConstraints.LINE_END;  // Komponente am Zeilenende
        settingPanel.add(inputField, gbc);

        panel.add(settingPanel);
        row++;
    }
    
}
