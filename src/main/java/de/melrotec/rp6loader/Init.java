/*
 * Starts the loader, either as a GUI or as a console. main creates the shared logger and reads the
 * first argument to pick the mode; in GUI mode it shows a centered splash window and then builds
 * an Init by reflection. The constructor hands the logger to BootLoaderGlobals, installs the RP6
 * look and feel, points the console log at the main window's log pane, and builds MainFrame. The
 * constructor reads the static logger, so main must assign it first.
 */
package de.melrotec.rp6loader;

import app.core.BootLoaderGlobals;
import app.core.DefaultTheme;
import app.core.CloseSplashAction;
import app.core.ShowMainWindowAction;
import app.core.SystemLogger;
import app.core.MainFrame;
import app.core.SplashLabel2;
import app.core.LogPanel2;
import app.core.ExceptionDialog;

import de.melrotec.plaf.rp6loader.RP6LookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.text.DefaultStyledDocument;

public class Init {

    private static boolean consoleMode;
    private static SystemLogger logger;

    /**
     * In GUI mode main creates both timers; splashTimer runs ShowMainWindowAction every 250 ms
     * once started, and hideTimer runs CloseSplashAction every 400 ms.
     */
    public static Timer splashTimer;
    public static Timer hideTimer;

    public static JWindow splashWindow;

    private static SplashLabel2 splashLabel;


    static {
        consoleMode = false;
    } // of static

    public Init() {

        try {

            // If main has not yet assigned logger, this stores null in the global.
            BootLoaderGlobals.log = logger; // set reference to the global logger


            if(!consoleMode) {
                // start gui


                JFrame.setDefaultLookAndFeelDecorated(true);
                JDialog.setDefaultLookAndFeelDecorated(true);
                // The theme is set before UIManager installs the look and feel by class name.
                RP6LookAndFeel.setCurrentTheme(new DefaultTheme());
                // With lightweight popups off, tooltips use heavyweight windows, which stay
                // visible over heavyweight components.
                ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
                UIManager.setLookAndFeel("de.melrotec.plaf.rp6loader.RP6LookAndFeel");


                // enable log window of the file log
                logger.flushToFile();
                logger.fileLog.logWindow = new ExceptionDialog(logger.fileLog.logger, logger.fileLog.textPane);

                new BootLoaderGlobals();
                logger.flushToFile();

                // now enable / take console
                BootLoaderGlobals.log.showLine("Global->Enabling log panel...");

                // redirect the console output to the main window's text pane
                LogPanel2 console = BootLoaderGlobals.log.console;
                // This reads logPanel, so it must come after BootLoaderGlobals is constructed.
                console.textPane = BootLoaderGlobals.logPanel.logPane;
                // The cast expects a DefaultStyledDocument; any other document type throws
                // ClassCastException, which the catch below logs.
                console.document = (DefaultStyledDocument) BootLoaderGlobals.logPanel.logPane.getStyledDocument();

                JPopupMenu.setDefaultLightWeightPopupEnabled( false );



                // Refreshing the dialog's component tree makes it use the installed look and feel.
                SwingUtilities.updateComponentTreeUI(BootLoaderGlobals.log.fileLog.logWindow);


                BootLoaderGlobals.parentFrame = new MainFrame();

                SwingUtilities.updateComponentTreeUI(BootLoaderGlobals.parentFrame);

                logger.showColored("RP6 Loader is ready to go.", Color.green);
                logger.flushToFile();




                // Returning here skips the console branch; main then starts splashTimer.
                return;
            } // end of gui start


            // start text console mode
            logger.showLine("RP6 Loader - CONSOLE MODE");
            logger.showLine("THERE IS NO COMMANDLINE INTERFACE IMPLEMENTED! TODO! Sorry :-/");
            logger.flushToFile();
            System.exit(0);
        } catch (Exception e) {
            // A failure is logged and not rethrown, so in GUI mode main still shows the splash and
            // starts splashTimer.
            logger.logException(e, "Init: Loading failed!");
        }
    }

    /**
     * Main method to start RP6 Loader (either graphical frontend or textmode console)
     */
    public static void main(String[] argument) {

        logger = new SystemLogger("rp6loader_logfile.log", "RP6Loader");

        // Only the first argument picks the mode; an unknown value keeps consoleMode false and
        // leaves verbose unchanged, but every argument is still logged.
        if (argument.length > 0) {
            if (argument[0].equals("-console")) {
                logger.verbose = true;
                consoleMode = true;
            } else if (argument[0].equals("-gui")) {
                logger.verbose = false;
                consoleMode = false;
            }
            logger.appendMessage("Commandline Arguments:", false);
            for (String anArgument : argument) {
                logger.appendMessage(anArgument, false);
            }
            logger.appendMessage("-----------------------", false);
        }

        if (!consoleMode) { // Splash Window
            splashTimer= new Timer(250, new ShowMainWindowAction());
            hideTimer= new Timer(400, new CloseSplashAction());

            splashLabel= new SplashLabel2(new ImageIcon(ClassLoader.getSystemResource("splash.png")));
            splashLabel.setDoubleBuffered(true);
            splashLabel.setBounds(0,0, 220, 175);

            splashWindow= new JWindow();
            splashWindow.getContentPane().setLayout(null);
            splashWindow.getContentPane().add(splashLabel, BorderLayout.CENTER);
            Dimension windowSize=Toolkit.getDefaultToolkit().getScreenSize();
            // Subtracting half the 220×175 size centers the splash; on a 1920×1080 screen it lands
            // at x=850, y=455.
            splashWindow.setBounds(windowSize.width / 2 - 110, windowSize.height / 2 - 85, 220, 175);
            splashWindow.setAlwaysOnTop(true);
            splashWindow.setVisible(true);
            // Clearing always-on-top right after showing brings the splash to the front once
            // without pinning it above other windows.
            splashWindow.setAlwaysOnTop(false);

            try{
                // create the instance reflectively
                Class clazz = Class.forName(Init.class.getName());
                // The constructor catches its own exceptions, so this catch mostly sees class
                // lookup or instantiation failures.
                clazz.newInstance();
            } catch (Exception e) {
                logger.logException(e, "Init->main->Exception");
            }

            splashWindow.setVisible(true);
            splashTimer.start();
            return;
        } // of if gui else console

        // start the loader framework
        new Init();

    }
}
