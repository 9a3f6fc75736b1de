/*
 * Tests BootController's byte protocol without a board. ScriptedPort records every byte the
 * controller writes and passes scripted board bytes to the port's listeners. Each test therefore
 * alternates port.board replies with port.take checks of what the host sent back. The program is
 * started once for its panels; each test gets a new port and controller whose status goes to the
 * file panel's statusArea. handshake replays the exchange that every upload needs before the
 * board's first '['. Frames are checked against a CRC-16 computed in this class, and a last test
 * covers IntelHexParser.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JTextArea;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the board jobs rest on: BootController's protocol against a board this test plays, and IntelHexParser. */
public class BootControllerTest {
    /**
     * Nine identification bytes the board sends. handshake sends them twice, and changing index 4
     * to 9 turns them into an unknown board.
     */
    private static final int[] ID = {0x1E, 0x95, 0x02, 0x00, 1, 1, 4, 2, 0};

    /** A port of the test's own: records what the host sends, hands the board's bytes to the listeners. */
    static final class ScriptedPort extends HexFile {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        /**
         * Each setBaudRate index is recorded in call order, so a test can read the last switch.
         */
        final List<Integer> bauds = new ArrayList<Integer>();
        /**
         * Each setRts call adds '1' or '0'; a pulse reads "10".
         */
        final StringBuilder rts = new StringBuilder();

        ScriptedPort() { connected = true; }
        public void openPort(String name, int index) { connected = true; }
        public void closePort() { connected = false; }
        public void writeString(String s) { sent.writeBytes(s.getBytes()); }
        public void writeByte(int b) { sent.write(b); }
        public void flushOutput() { }
        public void setBaudRate(int index) { bauds.add(index); }
        public void setRts(boolean high) { rts.append(high ? '1' : '0'); }
        public Vector listPorts() { return new Vector(); }

        void board(String s) { for (char c : s.toCharArray()) board(c); }
        void board(int... bytes) {
            for (int b : bytes) {
                // The listener list is copied before delivery, so a listener added or removed
                // during dispatch does not disturb the loop. Each int arrives as one char, and the
                // controller's reply is already in sent when board returns.
                for (Notifiable n : new Vector<Notifiable>(listeners)) n.appendChar((char) b);
            }
        }
        /**
         * Returns and clears the record, so each check sees only the bytes sent since the last
         * take.
         */
        byte[] take() { byte[] b = sent.toByteArray(); sent.reset(); return b; }
    }

    private ScriptedPort port;
    private BootController controller;

    @BeforeClass
    public static void start() throws Exception {
        ProgramFixture.freshConfig();
        ProgramFixture.startProgram();
    }

    @Before
    public void newSession() {
        port = new ScriptedPort();
        controller = new BootController();
        // With the panel as listener, results appear in the statusArea that status() reads.
        controller.addListener(BootLoaderGlobals.fileManager);
        controller.setPort(port);
        ProgramFixture.dialogs.clear();
    }

    /**
     * Bitwise CRC-16 over bytes[from, to), least significant bit first, with the reflected CCITT
     * polynomial 0x8408. The caller passes the start value, which is 0xFFFF everywhere here.
     */
    private static int crc16(int crc, byte[] bytes, int from, int to) {
        for (int i = from; i < to; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc;
    }

    private static byte[] image(int size) {
        byte[] data = new byte[size];
        // Byte i is i * 13 + 5 cut to 8 bits: 0 gives 5, 1 gives 18.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 13 + 5);
        return data;
    }

    private AddressRange startUpload(byte[] data) {
        AddressRange range = new AddressRange();
        // Bytes are stored unsigned at addresses 0 upward, and setRange marks [0, length). The
        // file name feeds the File: line of the status.
        for (int i = 0; i < data.length; i++) range.put(i, data[i] & 0xFF);
        range.setRange(0, data.length);
        range.file = new File("image.hex");
        controller.startUpload(range);
        return range;
    }

    /** Greeting, ID, battery and the high speed switch, up to the board's first '['. */
    private void handshake() {
        // Every step below must be answered before the next is fed, because take clears the
        // record. After 'F' the host switches to baud index 14 and sends five 0xAA bytes and 0x99,
        // then 'V' leads to a second ID exchange and 'g' to 'K'.
        port.board("\n[RP6BOOT]\n");
        assertArrayEquals(new byte[] {0x48}, port.take());
        port.board(ID);
        assertArrayEquals(new byte[] {(byte) 0x95}, port.take());
        port.board(0xD0, 0x02);
        assertArrayEquals(new byte[] {0x35}, port.take());
        port.board('F');
        assertEquals(Integer.valueOf(14), port.bauds.get(port.bauds.size() - 1));
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x99}, port.take());
        port.board('V');
        assertArrayEquals(new byte[] {0x48}, port.take());
        port.board(ID);
        assertArrayEquals(new byte[] {0x49}, port.take());
        port.board('g');
        assertArrayEquals(new byte[] {'K'}, port.take());
    }

    /**
     * A frame is 263 bytes: 0xAA, 0x80, the address low byte then high byte, 256 data bytes padded
     * with 0xFF, the CRC low byte then high byte over the first 260 bytes, and a closing 0xAA. For
     * the 300-byte image, the frame at 0x0100 carries bytes 256 to 299 (44 bytes) and then 212
     * bytes of 0xFF.
     */
    private static void assertFrame(byte[] frame, int address, byte[] data, int from) {
        assertEquals(263, frame.length);
        byte[] expected = new byte[263];
        expected[0] = (byte) 0xAA;
        expected[1] = (byte) 0x80;
        expected[2] = (byte) address;
        expected[3] = (byte) (address >> 8);
        Arrays.fill(expected, 4, 260, (byte) 0xFF);
        System.arraycopy(data, from, expected, 4, Math.min(256, data.length - from));
        int crc = crc16(0xFFFF, expected, 0, 260);
        expected[260] = (byte) crc;
        expected[261] = (byte) (crc >> 8);
        expected[262] = (byte) 0xAA;
        assertArrayEquals(expected, frame);
    }

    private static String status() throws Exception {
        return ((JTextArea) ProgramFixture.field(BootLoaderGlobals.fileManager, "statusArea")).getText();
    }

    @Test
    public void uploadSendsFramesWithAddressPaddingAndCrc16() throws Exception {
        byte[] data = image(300);
        startUpload(data);
        handshake();
        // Each '[' asks for the next frame; 'B' and ']' accept the last one.
        port.board('[');
        assertFrame(port.take(), 0x0000, data, 0);
        port.board('B', ']', '[');
        assertFrame(port.take(), 0x0100, data, 256);
        port.board('B', ']', '[');
        // Once both frames are accepted, the next '[' gets a single 0x00, the baud goes back to
        // index 7 and the session ends.
        assertArrayEquals(new byte[] {0x00}, port.take());
        assertEquals(Integer.valueOf(7), port.bauds.get(port.bauds.size() - 1));
        assertFalse(controller.active);
        assertTrue(status(), status().startsWith("Task completed successfully!\nSize: 300 bytes"));
    }

    @Test
    public void crcMismatchResendsTheSameFrame() {
        byte[] data = image(100);
        startUpload(data);
        handshake();
        port.board('[');
        byte[] first = port.take();
        // 'M' rejects the frame, and the next '[' must bring exactly the same bytes again.
        port.board('M', '[');
        assertArrayEquals(first, port.take());
        port.board('B', ']', '[');
        assertArrayEquals(new byte[] {0x00}, port.take());
    }

    @Test
    public void aBatteryVoltageWithOneDecimalEndsTheConnect() throws Exception {
        controller.startConnect();
        port.board("\n[RP6BOOT]\n");
        port.board(ID);
        // With a connect, the session ends right after the two battery bytes, with no speed
        // switch. The voltage 7.6 must still be shown with two decimals.
        port.board(0x00, 0x03);
        assertFalse(controller.active);
        assertTrue(status(), status().endsWith("Battery Voltage: 7.60V"));
    }

    @Test
    public void wrongGreetingAndUnknownBoardEndTheSession() throws Exception {
        startUpload(image(10));
        // A greeting that differs in one letter must end the session with code 2.
        port.board("\n[RP6BOOX]\n");
        assertTrue(ProgramFixture.nextDialog().startsWith("ERRORCODE 2:"));
        assertEquals("Communication Error!", status());
        assertFalse(controller.active);

        // newSession is called directly to get a new port and controller for the second case.
        newSession();
        startUpload(image(10));
        port.board("\n[RP6BOOT]\n");
        port.take();
        int[] unknown = ID.clone();
        // Only the byte at index 4 changes, and that is enough to make the board unknown.
        unknown[4] = 9;
        port.board(unknown);
        assertTrue(ProgramFixture.nextDialog().startsWith("ERRORCODE 2:"));
        assertFalse(controller.active);
    }

    @Test
    public void resetPulsesRtsAndHoldInResetHoldsIt() throws Exception {
        HexFile programPort = BootLoaderGlobals.serialPort;
        // The program's port is swapped for the scripted one and restored in finally, so later
        // tests keep the real port.
        BootLoaderGlobals.serialPort = port;
        try {
            HexUploadPanel panel = BootLoaderGlobals.fileManager;
            ProgramFixture.command(panel, "RESET");
            assertEquals("10", port.rts.toString());
            IconToggleButton hold = (IconToggleButton) ProgramFixture.field(panel, "holdInResetBox");
            hold.setSelected(true);
            // HOLDINRESET follows the box: ticked leaves RTS high, cleared leaves it low.
            ProgramFixture.command(panel, "HOLDINRESET");
            assertEquals('1', port.rts.charAt(port.rts.length() - 1));
            hold.setSelected(false);
            ProgramFixture.command(panel, "HOLDINRESET");
            assertEquals('0', port.rts.charAt(port.rts.length() - 1));
        } finally {
            BootLoaderGlobals.serialPort = programPort;
        }
    }

    @Test
    public void parserChecksChecksumsAndFillsGaps() throws Exception {
        IntelHexParser parser = new IntelHexParser();
        // The first record's checksum holds. The second record's checksum byte is wrong, yet its
        // bytes still land in the image. The end record, the empty line and null end the input
        // without error.
        parser.parseLines(new Vector<String>(Arrays.asList(
            ":050000000102030405EC", ":02000900AABB00", ":00000001FF", "", null)));
        AddressRange image = parser.image;
        assertEquals(0, image.start);
        // end is exclusive: the last byte sits at 10, so end is 11.
        assertEquals(11, image.end);
        // Addresses 5 to 8 are not in the file and read as 0xFF (-1).
        byte[] expected = {1, 2, 3, 4, 5, -1, -1, -1, -1, (byte) 0xAA, (byte) 0xBB};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i] & 0xFF, image.data.get(i).intValue());
        assertEquals(crc16(0xFFFF, expected, 0, expected.length), image.crc);
        // The log counts lines from 0, so the bad second record is reported as Line: 1.
        ProgramFixture.await(() -> BootLoaderGlobals.logPanel.logPane.getText().contains("Hexfile checksum error! Line: 1"), 2000);
        assertFalse(BootLoaderGlobals.logPanel.logPane.getText().contains("Hexfile checksum error! Line: 0"));
    }
}
