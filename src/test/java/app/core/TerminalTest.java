/*
 * Drives the running program's terminal panel against the board script started with
 * --keep-program. The class starts the program once, reads the terminal's input field and output
 * pane by reflection, and selects the script's port in the loader panel. Before each test the port
 * is opened if needed, the board is reset with SIGUSR1 and old dialog messages are dropped. Tests
 * type lines through the field's key listeners and then check both the lines the script reports
 * and the text in the output pane.
 */
package app.core;

import static app.core.ProgramFixture.boardLine;
import static app.core.ProgramFixture.command;
import static app.core.ProgramFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The terminal against the board stand-in (its program echoes, it stays in program mode). */
public class TerminalTest {
    /**
     * Shared by all tests; set once in start.
     */
    private static HexUploadPanel panel;
    private static TerminalPanel terminal;
    private static JTextField input;
    private static JTextPane output;

    @BeforeClass
    public static void start() throws Exception {
        ProgramFixture.freshConfig();
        ProgramFixture.startBoard("--keep-program");
        ProgramFixture.startProgram();
        panel = BootLoaderGlobals.fileManager;
        terminal = BootLoaderGlobals.terminalPanel;
        input = (JTextField) field(terminal, "inputField");
        output = (JTextPane) field(terminal, "outputPane");
        JList ports = (JList) field(panel, "portList");
        // Selected on the event thread so the later OPEN command opens the script's pty; false
        // leaves the list unscrolled.
        SwingUtilities.invokeAndWait(() -> ports.setSelectedValue(ProgramFixture.boardPort, false));
    }

    /** The port open and the board back in its bootloader (the reset button). */
    @Before
    public void openPortAndResetBoard() throws Exception {
        if (!BootLoaderGlobals.serialPort.isOpen()) {
            // Opened only when closed, because aTypedLineWithThePortClosedGivesError223 leaves the
            // port closed.
            command(panel, "OPEN");
        }
        // SIGUSR1 resets the board. Waiting for its "reset SIGUSR1" line also takes that line off
        // the queue, so later boardLine calls see only this test's events.
        new ProcessBuilder("kill", "-USR1", "" + ProgramFixture.board.pid()).start().waitFor();
        assertNotNull(boardLine("reset SIGUSR1"));
        ProgramFixture.dialogs.clear();
    }

    /** Types a line into the input field and presses Enter: the field's key listener gets the typed Enter. */
    private static void type(String line) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            input.setText(line);
            // KEY_TYPED events must carry VK_UNDEFINED as key code, so the Enter is given by the
            // key char '\n'.
            KeyEvent enter = new KeyEvent(input, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n');
            // The listeners are called directly rather than through the event queue, so the line
            // is handled before invokeAndWait returns.
            for (KeyListener listener : input.getKeyListeners()) {
                listener.keyTyped(enter);
            }
        });
    }

    private static void awaitText(String regex) throws Exception {
        // (?s) lets . match newlines, so the regex may sit anywhere in the multi-line pane text.
        ProgramFixture.await(() -> output.getText().matches("(?s).*" + regex + ".*"), 10000);
    }

    @Test
    public void typedLineGoesOutAndTheReceivedEchoAppears() throws Exception {
        // START runs the target program; its greeting must appear before typing, or the echo could
        // land in the bootloader.
        command(panel, "START");
        assertNotNull(boardLine("start"));
        awaitText("Hello from the target program!");
        type("ping 1");
        // The script reports what it echoed, and the pane then shows the typed line after "# "
        // followed by the echo.
        assertEquals("echo 'ping 1'", boardLine("echo"));
        awaitText("# ping 1\\s+ping 1");
    }

    @Test
    public void numbersGoOutAsBytesAndABadNumberPrintsTheError() throws Exception {
        // After ".n" come comma-separated numbers sent as bytes: 0x44 is hex 68, 10 is decimal,
        // 077 is octal 63. The script reports them in hex as 0x44, 0x0A and 0x3F; the TX line
        // shows them in decimal.
        type(".n0x44,10,077");
        assertTrue(boardLine("ignored").startsWith("ignored 0x44"));
        assertTrue(boardLine("ignored").startsWith("ignored 0x0A"));
        assertTrue(boardLine("ignored").startsWith("ignored 0x3F"));
        awaitText("TX: ->68 ->10 ->63");

        // "zz" is invalid; the loop below then checks that not even the valid 12 was sent, so the
        // whole line is rejected before anything goes out.
        type(".n12,zz");
        awaitText("ERROR: WRONG NUMBER FORMAT!");
        String line;
        while ((line = ProgramFixture.boardLines.poll(1, TimeUnit.SECONDS)) != null) {
            assertFalse(line, line.startsWith("ignored"));
        }
    }

    @Test
    public void helpClearAndSaveTerminal() throws Exception {
        type(".help");
        awaitText("Terminal - HELP");
        // Set before SAVE_TERM so the dialog answerer approves the file chooser with this file.
        ProgramFixture.nextFile = new File("terminal.txt").getAbsoluteFile();
        command(terminal, "SAVE_TERM");
        assertTrue(new String(Files.readAllBytes(ProgramFixture.nextFile.toPath())).contains("Terminal - HELP\n"));

        type(".clear");
        // Checked at once, with no wait: the clear already ran on the event thread before type
        // returned.
        assertFalse(output.getText().contains("Terminal - HELP"));
        assertTrue(output.getText().contains("Terminal cleared!"));

        type(".help");
        command(terminal, "CLEAR_TERM");
        assertFalse(output.getText().contains("Terminal - HELP"));
    }

    @Test
    public void aTypedLineWithThePortClosedGivesError223() throws Exception {
        command(panel, "CLOSE");
        type("x");
        // The error appears as a dialog, whose message the answerer queued.
        assertTrue(ProgramFixture.nextDialog().startsWith("ERRORCODE 223"));

        // With no port object at all (the serial library failed to load), nothing is sent.
        HexFile programPort = BootLoaderGlobals.serialPort;
        // Restored in finally, so the following tests still have the program's port.
        BootLoaderGlobals.serialPort = null;
        try {
            type("y");
            assertEquals("", input.getText());
        } finally {
            BootLoaderGlobals.serialPort = programPort;
        }
    }
}
