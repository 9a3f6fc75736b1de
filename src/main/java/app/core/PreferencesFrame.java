/*
 * Edits the bootloader settings that are held as shared static globals: the UI language, the
 * force-low-speed and invert-reset flags, and the port timeout in milliseconds. The constructor
 * builds a General tab with a language combo box and a Port tab with the two toggles and the
 * timeout field, then copies the globals into the controls through loadSettings. OK and APPLY
 * write the controls back through saveSettings, which also persists the config, and CANCEL reloads
 * the globals into the controls. A language pick waits in selectedLanguage until OK or APPLY, and
 * the user is then told a restart is needed.
 */
package app.core;

import static app.core.BootLoaderGlobals.forceLowSpeed;
import static app.core.BootLoaderGlobals.icon;
import static app.core.BootLoaderGlobals.invertReset;
import static app.core.BootLoaderGlobals.language;
import static app.core.BootLoaderGlobals.languageCodes;
import static app.core.BootLoaderGlobals.languageNames;
import static app.core.BootLoaderGlobals.log;
import static app.core.BootLoaderGlobals.messages;
import static app.core.BootLoaderGlobals.saveConfig;
import static app.core.BootLoaderGlobals.showErrorDialog;
import static app.core.BootLoaderGlobals.showMessageDialog;
import static app.core.BootLoaderGlobals.timeout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class PreferencesFrame extends JFrame implements ActionListener, ItemListener, WindowListener {
    /**
     * Each button gets an action command in the constructor (OK, APPLY or CANCEL), and
     * actionPerformed dispatches on that command.
     */
    private ActionButton okButton       = new ActionButton(messages.getString("dialog.ok"));
    private ActionButton applyButton    = new ActionButton(messages.getString("dialog.apply"));
    private ActionButton cancelButton   = new ActionButton(messages.getString("dialog.cancel"));
    
    private JPanel generalPanel = new JPanel();
    private JPanel portPanel    = new JPanel();
    private JPanel statusPanel  = new JPanel();
    private JPanel contentPanel = new JPanel();
    private JPanel buttonPanel  = new JPanel();
    private JPanel timeoutPanel  = new JPanel();
    private JPanel invertPanel  = new JPanel();
    private JPanel speedPanel  = new JPanel();
    private JPanel spacerPanel  = new JPanel();
    
    private JLabel langLabel    = new JLabel(messages.getString("prefs.lang"));
    private JLabel timeoutLabel = new JLabel(messages.getString("prefs.timeout"));
    
    private JLabel msLabel      = new JLabel("ms");
    private JLabel dotsLabel    = new JLabel("...");
    private JLabel constructionLabel = new JLabel("UNDER CONSTRUCTION!");
    
    private JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    
    private JComboBox languageBox = new JComboBox();
    /**
     * Holds the language code picked in the combo box but not yet applied; null means no pending
     * pick, and it is reset to null after a change is applied.
     */
    private String selectedLanguage = null;
    
    private IconToggleButton forceLowSpeedBox = new IconToggleButton(forceLowSpeed, messages.getString("prefs.forceLowSpeed"), 1);
    
    private IconToggleButton invertResetBox = new IconToggleButton(invertReset, messages.getString("prefs.invertReset"), 1);
    
    /**
     * Holds the timeout as text; saveSettings parses it and accepts only whole numbers from 2000
     * to 12000.
     */
    private JTextField timeoutField = new JTextField("", 8);
    
    public PreferencesFrame() {
        super();
        
        setTitle(messages.getString("prefs.title"));
        setIconImage(icon);
        
        // set position
        Dimension screenRes = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the fixed 300 by 230 window, so on a 1920 by 1080 screen it lands at 810, 425.
        setBounds((screenRes.width / 2) - 150, (screenRes.height / 2) - 115, 300, 230);
        
        // add listeners
        addWindowListener(this);
        
        setResizable(false);
        
        
        // general panel
        generalPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        generalPanel.setBorder(DefaultTheme.panelBorder);
        // language selection
        generalPanel.add(langLabel);
        // The item listener is attached before the items are added, so filling the box and
        // selecting the current language already update selectedLanguage; actionPerformed treats a
        // pick equal to the current language as no change.
        languageBox.addItemListener(this);
        generalPanel.add(languageBox);
        // languageNames and languageCodes are read with the same index, so entry i of the box
        // stands for code i; the entry whose code equals the current language gets selected.
        for(int i = 0; i < languageCodes.size(); i++) {
            languageBox.addItem(languageNames.get(i));
            if(languageCodes.get(i).equals(language)) {
                languageBox.setSelectedIndex(i);
            }
        }
        
        // port panel
        portPanel.setLayout(new BoxLayout(portPanel, BoxLayout.Y_AXIS));
        portPanel.setBorder(DefaultTheme.panelBorder);
        invertPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        invertPanel.add(invertResetBox);
        portPanel.add(invertPanel);
        speedPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        speedPanel.add(forceLowSpeedBox);
        portPanel.add(speedPanel);
        timeoutPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        timeoutPanel.add(timeoutLabel);
        timeoutPanel.add(timeoutField);
        timeoutPanel.add(msLabel);
        portPanel.add(timeoutPanel);
        spacerPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        portPanel.add(spacerPanel);
        
        
        // status panel
        statusPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        statusPanel.setBorder(DefaultTheme.panelBorder);
        statusPanel.add(dotsLabel);
        statusPanel.add(constructionLabel);
        
        
        // main panel
        
        tabbedPane.addTab(messages.getString("prefs.tabs.general"), generalPanel);
        tabbedPane.addTab(messages.getString("prefs.tabs.port"), portPanel);
        tabbedPane.setFocusable(false);
        
        
        // buttons
        
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        applyButton.addActionListener(this);
        
        okButton.setActionCommand("OK");
        cancelButton.setActionCommand("CANCEL");
        applyButton.setActionCommand("APPLY");
        
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(applyButton);
        
        // load settings
        loadSettings();
        
        // content panel
        this.contentPanel.setLayout(new BorderLayout());
        this.contentPanel.add(tabbedPane, BorderLayout.CENTER);
        this.contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        this.setContentPane(this.contentPanel);
    }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        // Each command is logged before it is handled.
        log.appendMessage("Preferences.actionPerformed: " + e.getActionCommand(), true);
        // OK and APPLY both commit the controls. OK then also hides the window below, while APPLY
        // leaves it open.
        if(e.getActionCommand().equals("APPLY")
           || e.getActionCommand().equals("OK")) {
            // check if the language has changed
            if (this.selectedLanguage != null && !language.equals(this.selectedLanguage)) {
                // set language to selected one
                language = this.selectedLanguage;
                
                this.setVisible(true);
                
                // tell the user that the app must be restarted
                showMessageDialog(messages.getString("info.restart"), messages.getString("info.msgTitle"));
                this.setVisible(true);
                
                // reset language selection
                this.selectedLanguage = null;
            }
            
            // save settings
            this.saveSettings();
        }
        
        if (e.getActionCommand().equals("OK")) {
            setVisible(false);
        } else if(e.getActionCommand().equals("CANCEL")) {
            // load old settings
            this.loadSettings();
            setVisible(false);
        }
    }
    
    /**
     * Copies the global settings into the controls; the language box shows the current language.
     */
    private void loadSettings() {
        // The position in languageCodes is also the position in the box, because both were filled
        // in the same order.
        this.languageBox.setSelectedIndex(languageCodes.indexOf(language));
        this.forceLowSpeedBox.setSelected(forceLowSpeed);
        this.invertResetBox.setSelected(invertReset);
        this.timeoutField.setText(timeout + "");
    }
    
    /**
     * Copies the controls into the globals and then persists them with saveConfig. The config is
     * saved even when the timeout text is rejected, so the new toggle values are kept along with
     * the old timeout.
     */
    private void saveSettings() {
        forceLowSpeed = this.forceLowSpeedBox.isSelected();
        invertReset = this.invertResetBox.isSelected();
        // Kept so that a rejected entry leaves the global timeout as it was.
        int oldTimeout = timeout;
        try {
           int newTimeout = Integer.parseInt(timeoutField.getText());
           // Out-of-range values take the same path as unparsable text: "1500" or "15000" shows
           // the error dialog and keeps the old timeout, while "2000" and "12000" are accepted; an
           // empty field already fails in parseInt.
           if (newTimeout < 2000 || newTimeout > 12000) {
               throw new NumberFormatException();
           }
           if (timeoutField.getText() != null && !timeoutField.getText().equals("")) {
               timeout = newTimeout;
           }
        } catch(NumberFormatException e) {
            // show error message
            showErrorDialog(messages.getString("prefs.wrongNumber"), messages.getString("error.msgTitle"), 15);
            // reset timeout
            timeout = oldTimeout;
        }
        
        // save new config
        saveConfig();
    }
    
    public final void windowActivated(WindowEvent e) {}
    
    public final void windowClosed(WindowEvent e) {}
    
    /**
     * Closing only hides the frame, so the same instance and its controls can be shown again.
     */
    public final void windowClosing(WindowEvent e) {
        setVisible(false);
    }
    
    public final void windowDeactivated(WindowEvent e) {}
    
    /**
     * Refreshes the look and feel of the whole component tree when the window is restored, so its
     * controls follow the current UI delegates.
     */
    public final void windowDeiconified(WindowEvent e) {
        SwingUtilities.updateComponentTreeUI(this);
    }
    
    public final void windowIconified(WindowEvent e) {}
    
    /**
     * Does the same refresh when the window first opens.
     */
    public final void windowOpened(WindowEvent e) {
        SwingUtilities.updateComponentTreeUI(this);
    }
    
    /**
     * Only events from the language box count. The selected index is mapped to a code through
     * languageCodes and kept as a pending pick until OK or APPLY.
     */
    public final void itemStateChanged(ItemEvent e) {
        if(e.getSource().equals(languageBox)) {
            if(languageCodes.size() > 0 && languageCodes.size() >= languageBox.getSelectedIndex()) {
                this.selectedLanguage = (String) languageCodes.get(languageBox.getSelectedIndex());
            }
        }
    }
    
}
