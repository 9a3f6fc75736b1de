/*
 * Starts the whole program in this JVM with a German language setting and checks the main window's
 * tabs and menu text, the log pane and log file, and the loaded board list. Console mode runs in a
 * separate JVM, whose output and exit status are checked.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JTabbedPane;

import org.junit.Test;

/** Start and console mode. */
public class StartTest {

    @Test
    public void startShowsMainWindowWithFourTabsInTheChosenLanguage() throws Exception {
        // Under de_DE the test expects the tab titles "Loader" and "Log" unchanged, while the
        // first menu reads "Gerät".
        ProgramFixture.freshConfig("Global.lang=de_DE");
        ProgramFixture.startProgram();

        JTabbedPane tabs = BootLoaderGlobals.parentFrame.tabbedPane;
        assertEquals(4, tabs.getTabCount());
        assertEquals("Loader", tabs.getTitleAt(0));
        assertEquals("Log", tabs.getTitleAt(3));
        assertEquals("Ger\u00e4t", BootLoaderGlobals.parentFrame.getJMenuBar().getMenu(0).getText());
        ProgramFixture.await(() -> BootLoaderGlobals.logPanel.logPane.getText().contains("RP6 Loader is ready to go."), 5000);
        assertTrue(new String(Files.readAllBytes(Paths.get("rp6loader_logfile.log"))).contains("Global->loadBoardLibrary"));
        // Two boards are expected from the boards.cfg that freshConfig copies into config/.
        assertEquals(2, BootLoaderGlobals.boards.size());
    }

    @Test
    public void consoleModePrintsItsNoticeAndExits() throws Exception {
        // Same java binary and classpath as this test, so the child JVM runs the program code
        // under test.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                       "-cp", System.getProperty("java.class.path"),
                                       "de.melrotec.rp6loader.Init", "-console").redirectErrorStream(true).start();
        // Stderr is merged into stdout, so the notice is found whichever stream prints it.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertTrue(out, out.contains("THERE IS NO COMMANDLINE INTERFACE IMPLEMENTED!"));
    }
}
