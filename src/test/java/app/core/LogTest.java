/*
 * Checks the Log tab's save and clear actions, the log file on disk, and the window that text on
 * stderr raises. The program starts once with a fresh config. Log lines reach the pane later than
 * they are written, so the tests poll for them instead of reading once.
 */
package app.core;

import static app.core.ProgramFixture.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Log tab, Options > Save / Clear log, the log file, and the exception log window. */
public class LogTest {
    private static JTextPane logPane;

    @BeforeClass
    public static void start() throws Exception {
        ProgramFixture.freshConfig();
        ProgramFixture.startProgram();
        logPane = BootLoaderGlobals.logPanel.logPane;
    }

    @Test
    public void logTabSaveClearAndTheLogFile() throws Exception {
        command(BootLoaderGlobals.parentFrame, "SHOW_LOG");
        assertSame(BootLoaderGlobals.logPanel, BootLoaderGlobals.parentFrame.tabbedPane.getSelectedComponent());
        BootLoaderGlobals.log.showLine("first line of the test");
        ProgramFixture.await(() -> logPane.getText().contains("first line of the test"), 5000);

        ProgramFixture.nextFile = new File("saved.log").getAbsoluteFile();
        command(BootLoaderGlobals.logPanel, "SAVE_LOG");
        // The saved file must equal the pane text exactly.
        assertEquals(logPane.getText(), new String(Files.readAllBytes(ProgramFixture.nextFile.toPath())));

        command(BootLoaderGlobals.logPanel, "CLEAR_LOG");
        assertEquals("", logPane.getText());
        BootLoaderGlobals.log.showLine("second line of the test");
        // After the clear, only the new line with its trailing newline remains.
        ProgramFixture.await(() -> logPane.getText().equals("second line of the test\n"), 5000);

        // Buffered lines are flushed before the file is read. Clearing empties only the pane: the
        // file keeps the earlier lines and also records the CLEAR_LOG action.
        BootLoaderGlobals.log.flushToFile();
        String file = new String(Files.readAllBytes(Paths.get("rp6loader_logfile.log")));
        assertTrue(file.contains("RP6 Loader is ready to go."));
        assertTrue(file.contains("first line of the test"));
        assertTrue(file.contains("RP6LoaderLog.actionPerformed: CLEAR_LOG"));
        assertTrue(file.contains("second line of the test"));
    }

    @Test
    public void textOnStderrRaisesTheExceptionLogWindow() throws Exception {
        ExceptionDialog window = BootLoaderGlobals.log.fileLog.logWindow;
        // The window is hidden first, so its showing again proves the stderr line raised it.
        SwingUtilities.invokeAndWait(() -> window.setVisible(false));
        window.needsRefocus = false;
        System.err.println("stderr line of the test");
        ProgramFixture.await(window::isShowing, 5000);
        assertTrue(BootLoaderGlobals.log.fileLog.textPane.getText().contains("stderr line of the test"));
    }
}
