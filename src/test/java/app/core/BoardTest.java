/*
 * Drives the loader panel's commands end to end against a separate board process that
 * ProgramFixture starts; that process writes its flash to flash.bin and reports what it received
 * as lines that boardLine returns. Class setup runs once: it creates a fresh config, starts the
 * board and the program, takes the panel and its port list by reflection, and adds a category
 * named robot. Before each test the board's port is selected again, any running boot session is
 * waited out and old board lines are dropped, so every test begins idle. Tests issue commands by
 * name, then check the status text, error dialogs, LEDs and the dumped flash.
 */
package app.core;

import static app.core.ProgramFixture.boardLine;
import static app.core.ProgramFixture.command;
import static app.core.ProgramFixture.field;
import static app.core.ProgramFixture.nextDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Ports, connect, upload, erase, target control and LEDs: the loader panel against the board stand-in, through RxtxPort. */
public class BoardTest {
    private static HexUploadPanel panel;
    private static JList portList;

    @BeforeClass
    public static void start() throws Exception {
        ProgramFixture.freshConfig();
        // The board is told to dump its flash into flash.bin, the file the upload and erase tests
        // read back.
        ProgramFixture.startBoard("--flash-dump", "flash.bin");
        ProgramFixture.startProgram();
        panel = BootLoaderGlobals.fileManager;
        portList = (JList) field(panel, "portList");
        // nextInput answers the name prompt that ADD_CAT raises.
        ProgramFixture.nextInput = "robot";
        command(panel, "ADD_CAT");
        // Setup dialogs are dropped so that later nextDialog calls see only the dialogs their own
        // test caused.
        ProgramFixture.dialogs.clear();
    }

    @Before
    public void selectBoardPort() throws Exception {
        // Selecting through invokeAndWait on the event thread means the port is chosen before the
        // next step runs; false keeps the list from scrolling.
        SwingUtilities.invokeAndWait(() -> portList.setSelectedValue(ProgramFixture.boardPort, false));
        ProgramFixture.dialogs.clear();
        // An earlier test can leave a session running, for example after UPLOAD_START. Waiting
        // here comes before clearing the board lines, so a late line from that session cannot
        // answer this test's boardLine.
        awaitIdle();
        ProgramFixture.boardLines.clear();
    }

    /** Waits until no boot session runs, as the panel itself checks before each command. */
    private static void awaitIdle() throws Exception {
        ProgramFixture.await(() -> {
            try {
                // The uploader's active flag is read by reflection; a failed read counts as busy,
                // so polling goes on until the 15000 limit.
                return !((BootController) field(panel, "uploader")).active;
            } catch (Exception e) {
                return false;
            }
        }, 15000);
    }

    private static String status() throws Exception {
        return ((JTextArea) field(panel, "statusArea")).getText();
    }

    private static void awaitStatus(String text) throws Exception {
        ProgramFixture.await(() -> {
            try {
                return status().contains(text);
            } catch (Exception e) {
                return false;
            }
        }, 15000);
    }

    private static byte[] selectHex(byte[] data) throws Exception {
        // The hex file holds data at address 0 and takes its name from the size, so 700 bytes
        // become test700.hex. nextFile answers the file chooser that ADD_HEX opens.
        ProgramFixture.nextFile = ProgramFixture.writeHex("test" + data.length + ".hex", 0, data);
        command(panel, "ADD_HEX");
        return data;
    }

    private static byte[] pattern(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i * 7 + 3 cut to 8 bits: 0 gives 3, 1 gives 10, 36 gives 255 (0xFF) and
            // 37 gives 262, stored as 0x06.
            data[i] = (byte) (i * 7 + 3);
        }
        return data;
    }

    @Test
    public void openAndCloseSwitchThePortLed() throws Exception {
        JToggleButton led = (JToggleButton) field(panel, "isOpenLed");
        command(panel, "OPEN");
        assertTrue(BootLoaderGlobals.serialPort.isOpen());
        assertTrue(led.isSelected());
        command(panel, "CLOSE");
        assertFalse(led.isSelected());
        // Once the port is closed, the Refresh menu item is enabled again.
        assertTrue(BootLoaderGlobals.parentFrame.refreshItem.isEnabled());

        // With no port selected, OPEN has to fail with error code 15.
        SwingUtilities.invokeAndWait(() -> portList.clearSelection());
        command(panel, "OPEN");
        assertTrue(nextDialog().startsWith("ERRORCODE 15"));
    }

    @Test
    public void connectShowsBoardFirmwareAndBattery() throws Exception {
        command(panel, "CONNECT");
        awaitStatus("Battery Voltage");
        // The whole status is compared, so line order and the two decimals of the voltage both
        // matter.
        assertEquals("Connected to:\n\"RP6 Robot Base\"\nFW Version: 1.4\nBattery Voltage: 7.13V", status());
        assertTrue(((JMenuItem) field(BootLoaderGlobals.parentFrame, "enableLedsItem")).isEnabled());

        command(panel, "ENABLE_LEDS");
        assertTrue(boardLine("leds").contains("on"));
        // ENABLE_LEDS runs a boot session, so the test waits for it to end before DISABLE_LEDS is
        // issued.
        awaitIdle();
        command(panel, "DISABLE_LEDS");
        assertTrue(boardLine("leds").contains("off"));
    }

    @Test
    public void uploadWritesExactlyTheFileIntoTheFlash() throws Exception {
        // The same upload runs at both speeds. 513 bytes is one byte past two 256-byte blocks, and
        // 700 bytes fills two blocks and part of a third.
        for (String lowSpeed : new String[] {"false", "true"}) {
            BootLoaderGlobals.forceLowSpeed = Boolean.parseBoolean(lowSpeed);
            byte[] data = selectHex(pattern(lowSpeed.equals("true") ? 513 : 700));
            command(panel, "UPLOAD");
            awaitStatus("Task completed successfully!");
            assertTrue(status(), status().contains("Size: " + data.length + " bytes") && status().contains("File: test"));
            // Taking the board's upload-done line first means flash.bin is read only after the
            // board has finished.
            boardLine("upload-done");
            byte[] flash = Files.readAllBytes(Paths.get("flash.bin"));
            // Outside the file's bytes the flash must stay 0xFF. For 700 bytes, bytes 0 to 699
            // match the pattern and every later byte is 0xFF.
            byte[] expected = new byte[flash.length];
            Arrays.fill(expected, (byte) 0xFF);
            System.arraycopy(data, 0, expected, 0, data.length);
            assertArrayEquals(expected, flash);
        }
        // Low speed is switched off again so that later tests upload at the normal speed.
        BootLoaderGlobals.forceLowSpeed = false;
    }

    @Test
    public void uploadAndStartStartsTheProgram() throws Exception {
        selectHex(pattern(300));
        command(panel, "UPLOAD_START");
        boardLine("upload-done");
        assertTrue(boardLine("start") != null);
    }

    @Test
    public void eraseBlanksTheFlash() throws Exception {
        // An upload comes first, so the flash holds data that the erase then has to clear.
        selectHex(pattern(300));
        command(panel, "UPLOAD");
        boardLine("upload-done");
        command(panel, "ERASE");
        awaitStatus("Task completed successfully!");
        boardLine("erase");
        // A blank dump is 0x7800 (30720) bytes, all 0xFF.
        byte[] blank = new byte[0x7800];
        Arrays.fill(blank, (byte) 0xFF);
        // The dump is polled until it matches, with a limit of 5000, instead of being read once.
        ProgramFixture.await(() -> {
            try {
                return Arrays.equals(blank, Files.readAllBytes(Paths.get("flash.bin")));
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    @Test
    public void startSendsS() throws Exception {
        command(panel, "START");
        assertTrue(boardLine("start") != null);
    }

    @Test
    public void uploadErrorsAnswerAsTheCodeSays() throws Exception {
        // The port is opened first, so the upload fails only because no hex file is selected (code
        // 12).
        command(panel, "OPEN");
        JList hexList = panel.hexFileList;
        SwingUtilities.invokeAndWait(() -> hexList.clearSelection());
        command(panel, "UPLOAD");
        assertTrue(nextDialog().startsWith("ERRORCODE 12"));

        File bad = new File("bad.hex").getAbsoluteFile();
        // The record holds characters that are not hex digits, so parsing must fail with code 14.
        Files.write(bad.toPath(), ":10000000ZZ\n".getBytes());
        ProgramFixture.nextFile = bad;
        command(panel, "ADD_HEX");
        command(panel, "UPLOAD");
        assertTrue(nextDialog().startsWith("ERRORCODE 14"));

        selectHex(pattern(100));
        // SIGSTOP freezes the board process so it never answers; the upload must then end with
        // code 1 and the status Timeout!.
        new ProcessBuilder("kill", "-STOP", "" + ProgramFixture.board.pid()).start().waitFor();
        try {
            command(panel, "UPLOAD");
            assertTrue(nextDialog().startsWith("ERRORCODE 1:"));
            awaitStatus("Timeout!");
        } finally {
            // SIGCONT resumes the board even when an assertion fails, so later tests still reach
            // it.
            new ProcessBuilder("kill", "-CONT", "" + ProgramFixture.board.pid()).start().waitFor();
        }
    }
}
