/*
 * Builds the main window: a fixed 600 by 500 frame centred on screen, a four-menu bar, and a
 * bottom-tabbed pane holding the loader, hex view, terminal and log panels taken from
 * BootLoaderGlobals. Every menu item gets an action-command string in the constructor, and
 * actionPerformed here tells its own items apart only by that string. The frame is its own window
 * listener, and closing it runs exitApplication. exitApplication saves the file list and
 * configuration, writes memory figures to the log, closes the serial port and ends the JVM. The
 * about and preferences windows are built once with the frame and afterwards are only shown.
 */
package app.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Main application window. Device and LED commands go to BootLoaderGlobals.fileManager, terminal commands
 * to BootLoaderGlobals.terminalPanel and log commands to BootLoaderGlobals.logPanel. Exit, preferences, about,
 * help and tab switching are handled here in actionPerformed.
 */
public final class MainFrame extends JFrame implements ActionListener, WindowListener {
    /**
     * Receives the four menus in the order the constructor adds them: device, options, view, help.
     */
    private JMenuBar         menuBar = new JMenuBar();

    // device menu
    private JMenu       deviceMenu = new JMenu(BootLoaderGlobals.messages.getString("main.m1"));
    /**
     * Except exitItem, every device item is handed to BootLoaderGlobals.fileManager in the
     * constructor, with an upper-case action command such as CONNECT or ERASE.
     */
    private JMenuItem connectItem  = new JMenuItem(BootLoaderGlobals.messages.getString("main.m1_connect"));
    private JMenuItem openItem     = new JMenuItem(BootLoaderGlobals.messages.getString("main.m1_open_only"));
    private JMenuItem closeItem    = new JMenuItem(BootLoaderGlobals.messages.getString("main.m1_close"));
    /**
     * Public, unlike its siblings, so code outside this class can reach the refresh item directly.
     */
    public JMenuItem  refreshItem  = new JMenuItem(BootLoaderGlobals.messages.getString("main.m1_refresh"));
    private JMenuItem uploadItem   = new JMenuItem(BootLoaderGlobals.messages.getString("main.m1_upload"));
    private JMenuItem uploadStartItem   = new JMenuItem(BootLoaderGlobals.messages.getString("main.m1_upload_start"));
    private JMenuItem eraseItem    = new JMenuItem(BootLoaderGlobals.messages.getString("main.m1_erase"));
    private JMenuItem startItem    = new JMenuItem(BootLoaderGlobals.messages.getString("main.m1_start"));
    /**
     * Labelled from the main.m1_stop key; its action command is RESET and Ctrl+R triggers it.
     */
    private JMenuItem resetItem    = new JMenuItem(BootLoaderGlobals.messages.getString("main.m1_stop"));
    private JMenuItem exitItem     = new JMenuItem(BootLoaderGlobals.messages.getString("main.m1_exit"));

    // options menu
    private JMenu       optionsMenu     = new JMenu(BootLoaderGlobals.messages.getString("main.m2"));
    /**
     * Options items go three ways: prefsItem is answered here, the save and clear items go to the
     * terminal or log panel, and the two LED items go to fileManager.
     */
    private JMenuItem   prefsItem       = new JMenuItem(BootLoaderGlobals.messages.getString("main.m2_prefs"));
    private JMenuItem   saveTermItem    = new JMenuItem(BootLoaderGlobals.messages.getString("main.m2_saveT"));
    private JMenuItem   saveLogItem     = new JMenuItem(BootLoaderGlobals.messages.getString("main.m2_saveL"));
    private JMenuItem   clearTermItem   = new JMenuItem(BootLoaderGlobals.messages.getString("main.m2_clearT"));
    private JMenuItem   clearLogItem    = new JMenuItem(BootLoaderGlobals.messages.getString("main.m2_clearL"));
    private JMenuItem   enableLedsItem  = new JMenuItem(BootLoaderGlobals.messages.getString("main.m2_enableLEDs"));
    private JMenuItem   disableLedsItem = new JMenuItem(BootLoaderGlobals.messages.getString("main.m2_disableLEDs"));

    // view menu
    private JMenu       viewMenu           = new JMenu(BootLoaderGlobals.messages.getString("main.m3"));
    /**
     * View items select tabs through actionPerformed; their labels reuse the same message keys as
     * the tab titles.
     */
    private JMenuItem   loaderTabItem      = new JMenuItem(BootLoaderGlobals.messages.getString("main.tabs.loader"));
    private JMenuItem   hexTabItem         = new JMenuItem(BootLoaderGlobals.messages.getString("main.tabs.hex"));
    private JMenuItem   terminalTabItem    = new JMenuItem(BootLoaderGlobals.messages.getString("main.tabs.terminal"));
    private JMenuItem   logTabItem         = new JMenuItem(BootLoaderGlobals.messages.getString("main.tabs.log"));

    // help menu
    private JMenu       helpMenu  = new JMenu(BootLoaderGlobals.messages.getString("main.m4"));
    /**
     * Both help items are answered in actionPerformed, and HELP only shows an informational
     * message.
     */
    private JMenuItem   aboutItem = new JMenuItem(BootLoaderGlobals.messages.getString("main.m4_about"));
    private JMenuItem   helpItem  = new JMenuItem(BootLoaderGlobals.messages.getString("main.m4_help"));

    // base layout
    private JPanel        contentPanel = new JPanel();

    /**
     * Public so other code can switch or inspect tabs; the tab strip sits along the bottom edge.
     */
    public JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

    /**
     * Created once in the constructor and reused: each ABOUT command only makes the same frame
     * visible again.
     */
    private AboutFrame       aboutFrame;
    /**
     * Built once like aboutFrame and shown by the PREFS command.
     */
    private PreferencesFrame prefsDialog;

    /**
     * BootLoaderGlobals.messages must be loaded before this class is instantiated, because the field
     * initializers read it. BootLoaderGlobals.icon, fileManager, hexViewPanel, terminalPanel and logPanel must
     * also be set first, because the constructor hands them out as listeners and tab contents.
     */
    public MainFrame()
    {
        // Both secondary windows are built before this frame's own setup, so they exist before any
        // menu event can arrive.
        aboutFrame   = new AboutFrame();
        prefsDialog = new PreferencesFrame();

        // set the window characteristics
        this.setTitle(BootLoaderGlobals.messages.getString("main.program_title"));
        this.setIconImage(BootLoaderGlobals.icon);
        // get the screen size
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Half of the 600 by 500 frame size is subtracted from the screen centre; on a 1280 by
        // 1024 screen x = 640 - 300 = 340 and y = 512 - 250 = 262.
        int x = (scrSize.width / 2) - 300;    // center on x-axis
        int y = (scrSize.height / 2) - 250;   // center on y-axis
        this.setBounds(x, y, 600, 500);
        // Registering the frame with itself routes title-bar closing to exitApplication through
        // windowClosing.
        this.addWindowListener(this);         // set the window listener
        this.setResizable(false);             // disable maximize button

        // add menu entries to jmenus
        // device menu
        this.deviceMenu.add(this.connectItem);
        this.deviceMenu.add(this.openItem);
        this.deviceMenu.add(this.closeItem);
        this.deviceMenu.add(this.refreshItem);
        this.deviceMenu.addSeparator();
        this.deviceMenu.add(this.uploadItem);
        this.deviceMenu.add(this.uploadStartItem);
        this.deviceMenu.add(this.eraseItem);
        this.deviceMenu.addSeparator();
        this.deviceMenu.add(this.startItem);
        this.deviceMenu.add(this.resetItem);
        this.deviceMenu.addSeparator();
        this.deviceMenu.add(this.exitItem);

        this.menuBar.add(this.deviceMenu);

        // options menu
        this.optionsMenu.add(this.prefsItem);
        this.optionsMenu.addSeparator();
        this.optionsMenu.add(this.saveTermItem);
        this.optionsMenu.add(this.saveLogItem);
        this.optionsMenu.addSeparator();
        this.optionsMenu.add(this.clearTermItem);
        this.optionsMenu.add(this.clearLogItem);
        this.optionsMenu.addSeparator();
        this.optionsMenu.add(this.enableLedsItem);
        this.optionsMenu.add(this.disableLedsItem);

        this.menuBar.add(this.optionsMenu);

        // view menu
        this.viewMenu.add(this.loaderTabItem);
        this.viewMenu.add(this.hexTabItem);
        this.viewMenu.add(this.terminalTabItem);
        this.viewMenu.add(this.logTabItem);

        this.menuBar.add(this.viewMenu);

        // help menu
        this.helpMenu.add(this.aboutItem);
        this.helpMenu.add(this.helpItem);

        this.menuBar.add(this.helpMenu);

        // assign menubar to frame
        this.setJMenuBar(this.menuBar);

        // set mnemonics
        this.deviceMenu.setMnemonic(this.deviceMenu.getText().charAt(0));

        // add action listeners
        this.connectItem   .addActionListener(BootLoaderGlobals.fileManager);
        this.openItem      .addActionListener(BootLoaderGlobals.fileManager);
        this.closeItem     .addActionListener(BootLoaderGlobals.fileManager);
        this.refreshItem   .addActionListener(BootLoaderGlobals.fileManager);
        this.uploadItem    .addActionListener(BootLoaderGlobals.fileManager);
        this.uploadStartItem .addActionListener(BootLoaderGlobals.fileManager);
        this.eraseItem     .addActionListener(BootLoaderGlobals.fileManager);
        this.startItem     .addActionListener(BootLoaderGlobals.fileManager);
        this.resetItem     .addActionListener(BootLoaderGlobals.fileManager);

        // set jmenuitem names
        this.connectItem    .setActionCommand("CONNECT");
        this.openItem       .setActionCommand("OPEN");
        this.closeItem      .setActionCommand("CLOSE");
        this.refreshItem    .setActionCommand("REFRESH");
        this.uploadItem     .setActionCommand("UPLOAD");
        this.uploadStartItem  .setActionCommand("UPLOAD_START");
        this.eraseItem      .setActionCommand("ERASE");
        this.startItem      .setActionCommand("START");
        this.resetItem      .setActionCommand("RESET");

        // set some shortcuts
        this.uploadItem  .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
        // Ctrl+Y uploads and starts in one step, next to Ctrl+D for upload alone; every device
        // shortcut uses the Ctrl modifier.
        this.uploadStartItem  .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, ActionEvent.CTRL_MASK));
        this.startItem   .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        this.resetItem   .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
        this.eraseItem   .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));

        // add action listeners
        this.saveTermItem .addActionListener(BootLoaderGlobals.terminalPanel);
        // Save and clear items are answered by the terminal and log panels, which receive the
        // SAVE_ and CLEAR_ commands set below.
        this.saveLogItem  .addActionListener(BootLoaderGlobals.logPanel);
        this.clearTermItem.addActionListener(BootLoaderGlobals.terminalPanel);
        this.clearLogItem .addActionListener(BootLoaderGlobals.logPanel);

        // set jmenuitem names
        this.saveTermItem  .setActionCommand("SAVE_TERM");
        this.saveLogItem   .setActionCommand("SAVE_LOG");
        this.clearTermItem .setActionCommand("CLEAR_TERM");
        this.clearLogItem  .setActionCommand("CLEAR_LOG");
        // LED commands go to fileManager like the device items rather than to the options handling
        // in this class.
        this.enableLedsItem.setActionCommand("ENABLE_LEDS");
        this.disableLedsItem.setActionCommand("DISABLE_LEDS");
        this.enableLedsItem.addActionListener(BootLoaderGlobals.fileManager);
        this.disableLedsItem.addActionListener(BootLoaderGlobals.fileManager);
        // Both LED items start disabled; setLedMenuEnabled is the only method here that switches
        // them on.
        this.enableLedsItem.setEnabled(false);
        this.disableLedsItem.setEnabled(false);

        // Exit, preferences, about and help are the items this frame answers itself in
        // actionPerformed.
        this.exitItem  .addActionListener(this);
        this.prefsItem .addActionListener(this);
        this.aboutItem .addActionListener(this);
        this.helpItem  .addActionListener(this);

        // set jmenuitem names
        this.exitItem    .setActionCommand("EXIT");
        // These strings must stay identical to the literals compared in actionPerformed, or the
        // items fall through every check and are only logged.
        this.prefsItem   .setActionCommand("PREFS");
        this.aboutItem   .setActionCommand("ABOUT");
        this.helpItem    .setActionCommand("HELP");

        // add action listener
        this.loaderTabItem  .addActionListener(this);
        this.hexTabItem     .addActionListener(this);
        this.terminalTabItem.addActionListener(this);
        this.logTabItem     .addActionListener(this);

        // set shortcuts
        this.loaderTabItem   .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        // Modifier 0 means the bare function key fires the item: F2 loader, F3 hex, F4 terminal,
        // F5 log.
        this.hexTabItem      .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        this.terminalTabItem .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        this.logTabItem      .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));

        // set item names
        this.loaderTabItem    .setActionCommand("SHOW_LOADER");
        // The SHOW_ commands are matched in actionPerformed, which selects the tab by component
        // rather than by index.
        this.hexTabItem       .setActionCommand("SHOW_HEX");
        this.terminalTabItem  .setActionCommand("SHOW_TERMINAL");
        this.logTabItem       .setActionCommand("SHOW_LOG");

        // arrange tabbed panes
        tabbedPane.addTab(BootLoaderGlobals.messages.getString("main.tabs.loader"),   BootLoaderGlobals.fileManager);   // 1
        // This order fixes tab indexes 0 to 3; nothing in this class selects by index, so
        // reordering only changes what the user sees.
        tabbedPane.addTab(BootLoaderGlobals.messages.getString("main.tabs.hex"),      BootLoaderGlobals.hexViewPanel);  // 2
        tabbedPane.addTab(BootLoaderGlobals.messages.getString("main.tabs.terminal"), BootLoaderGlobals.terminalPanel); // 3
        tabbedPane.addTab(BootLoaderGlobals.messages.getString("main.tabs.log"),      BootLoaderGlobals.logPanel);      // 4

        // Removing the border lets the tabs fill the content panel edge to edge.
        tabbedPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Keeps the tab strip out of keyboard focus traversal, so focus stays inside the panels.
        tabbedPane.setFocusable(false);
        // hexViewPanel is notified every time the selected tab changes.
        tabbedPane.addChangeListener(BootLoaderGlobals.hexViewPanel);
        // arrange content panel
        contentPanel.setLayout(new BorderLayout());
        // CENTER in a BorderLayout gives the tabbed pane all the space the frame offers.
        contentPanel.add(tabbedPane, BorderLayout.CENTER);

        this.setContentPane(contentPanel);
    }

    /**
     * Enables or disables both LED items together; with false, neither ENABLE_LEDS nor
     * DISABLE_LEDS can be sent from the menu.
     */
    public final void setLedMenuEnabled(boolean flag)
    {
        this.enableLedsItem.setEnabled(flag);
        this.disableLedsItem.setEnabled(flag);
    }

    /**
     * Every command is logged before dispatch. The checks are separate ifs rather than an else
     * chain, but the command strings are distinct, so at most one branch matches. EXIT never
     * returns, because exitApplication ends the JVM.
     */
    public final void actionPerformed(ActionEvent e)
    {
        // put the action to the log
        BootLoaderGlobals.log.appendMessage("RP6LoaderGUI.actionPerformed: " + e.getActionCommand(), true);

        // handle the event
        if(e.getActionCommand().equals("EXIT"))
        {
            exitApplication();
        }

        if(e.getActionCommand().equals("PREFS"))
        {
            // Shows the one preferences window built in the constructor; no new instance is made
            // per click.
            prefsDialog.setVisible(true);
        }

        if(e.getActionCommand().equals("ABOUT"))
        {
            aboutFrame.setVisible(true);
        }

        // *************** tab item actions ***************
        if(e.getActionCommand().equals("SHOW_LOADER"))
            tabbedPane.setSelectedComponent(BootLoaderGlobals.fileManager);

        // setSelectedComponent looks the panel up among the tabs; it must have been added in the
        // constructor, or Swing throws IllegalArgumentException.
        if(e.getActionCommand().equals("SHOW_HEX"))
            tabbedPane.setSelectedComponent(BootLoaderGlobals.hexViewPanel);

        if(e.getActionCommand().equals("SHOW_TERMINAL"))
            tabbedPane.setSelectedComponent(BootLoaderGlobals.terminalPanel);

        if(e.getActionCommand().equals("SHOW_LOG"))
            tabbedPane.setSelectedComponent(BootLoaderGlobals.logPanel);

        // *************** help ***************
        if(e.getActionCommand().equals("HELP"))
        {
            // no help available, only show a message
            BootLoaderGlobals.showMessageDialog(BootLoaderGlobals.messages.getString("no.help"), BootLoaderGlobals.messages.getString("info.msgTitle"));
        }
    }

    public final void windowActivated(WindowEvent e)
    {
    }

    public final void windowClosed(WindowEvent e)
    {
    }

    public final void windowClosing(WindowEvent e)
    {
        // Title-bar closing takes the same exit path as the EXIT menu item, after logging the
        // event parameters.
        BootLoaderGlobals.log.appendMessage("RP6LoaderGUI.windowClosing: " + e.paramString(), true);

        exitApplication();
    }

    public final void windowDeactivated(WindowEvent e)
    {
    }

    public final void windowDeiconified(WindowEvent e)
    {
        // Reapplies the current look and feel to the whole component tree after the window is
        // restored from its icon.
        SwingUtilities.updateComponentTreeUI(this);
    }

    public final void windowIconified(WindowEvent e)
    {
    }

    public final void windowOpened(WindowEvent e)
    {
    }

    /**
     * Static because it touches only global state. Order matters here. The file list and
     * configuration are saved first. Memory figures are then appended to the log buffer and
     * flushed, and the serial port is closed. A final termination line is flushed last, before
     * System.exit(0) ends the JVM without returning.
     */
    private static void exitApplication()
    {
        BootLoaderGlobals.saveFileList();
        BootLoaderGlobals.saveConfig();

        // append memory information and flush log to file
        {
            BootLoaderGlobals.log.buffer.append(BootLoaderGlobals.log.lineSeparator);
            BootLoaderGlobals.log.buffer.append("JVM Memory Information:" + BootLoaderGlobals.log.lineSeparator);
            // Each figure is written in bytes, then as an integer kilobyte value: 2,097,152 free
            // bytes appear as 2097152 (2048 Kb), and remainders below 1024 are dropped.
            BootLoaderGlobals.log.buffer.append("Free: " + Runtime.getRuntime().freeMemory()  + " (" + Runtime.getRuntime().freeMemory()  / 1024 + " Kb)" + BootLoaderGlobals.log.lineSeparator);
            BootLoaderGlobals.log.buffer.append("Max: "  + Runtime.getRuntime().maxMemory()   + " (" + Runtime.getRuntime().maxMemory()   / 1024 + " Kb)" + BootLoaderGlobals.log.lineSeparator);
            BootLoaderGlobals.log.buffer.append("Total: "+ Runtime.getRuntime().totalMemory() + " (" + Runtime.getRuntime().totalMemory() / 1024 + " Kb)" + BootLoaderGlobals.log.lineSeparator);
            BootLoaderGlobals.log.buffer.append(BootLoaderGlobals.log.lineSeparator);
            // This flush writes the memory block before the serial port is closed.
            BootLoaderGlobals.log.flushToFile();
        }

        BootLoaderGlobals.serialPort.closePort();

        // The message carries System.currentTimeMillis(), milliseconds since the epoch, and needs
        // its own flush because it is added after the earlier one.
        BootLoaderGlobals.log.showColored("Program terminated! (" + System.currentTimeMillis() + ")", Color.yellow);
        BootLoaderGlobals.log.flushToFile();

        // Status 0 ends the process, so nothing after this call in any caller runs.
        System.exit(0);
    }
}
