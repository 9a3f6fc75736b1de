/*
 * Runs both serial backends against a pseudo-terminal whose board side is a small Python script
 * this test plays. Before each test the script prints its slave path, which becomes the only port
 * RXTX lists through gnu.io.rxtx.SerialPorts. connect opens a backend and checks the open and
 * close callbacks, the line speed read back with stty, and bytes both ways through exchange,
 * including a speed switch made from inside the receive callback. A third test also starts the
 * whole program, so that the error dialog for a vanished device is answered and recorded by
 * ProgramFixture.
 */
package app.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Connects through the JD2XX (UsbSerialPort) and javax.comm (SerialPortController) backends, on
 * the stand-ins in stubs/, to a pseudo-terminal whose board side this test plays.
 */
public class SerialBackendTest
{
    /** The board side: pty bytes go to stdout, stdin bytes go to the pty; the path comes first. */
    private static final String BOARD = "import os,tty,select\n"
        + "m,s=os.openpty();tty.setraw(m);tty.setraw(s);print(os.ttyname(s),flush=True)\n"
        + "while 1:\n"
        + " for f in select.select([m,0],[],[])[0]: os.write(1 if f==m else m,os.read(f,999) or exit())\n";

    /**
     * The script process: its stdout carries the bytes the backend wrote to the pty, and its stdin
     * feeds bytes back to the backend.
     */
    private Process board;
    private String pty; // its path
    /**
     * Kept before SystemLogger is created, so stopBoard can put the original streams back.
     */
    private PrintStream out = System.out, err = System.err;
    /**
     * Filled from the listener's callback while the test thread polls its length; StringBuffer
     * synchronizes both sides.
     */
    private final StringBuffer received = new StringBuffer();
    /**
     * Counts of onPortOpened and onPortClosed callbacks; connect expects each to be exactly 1.
     */
    private int opened, closed;

    @Before
    public void startBoard() throws Exception
    {
        // A throwaway log folder, so the SystemLogger that the backends log to writes nowhere
        // lasting.
        File log = new File(Files.createTempDirectory("serial").toFile(), "x.log");
        BootLoaderGlobals.log = new SystemLogger(log.getPath(), "test");
        board = new ProcessBuilder("python3", "-c", BOARD).start();
        // Reads the path byte by byte, stopping at the newline or at end of stream (-1). The
        // stream is not wrapped in a buffered reader, because one could swallow pty bytes that
        // exchange later reads with readNBytes.
        StringBuilder line = new StringBuilder();
        for (int c; (c = board.getInputStream().read()) > '\n'; )
            line.append((char) c);
        pty = line.toString();
        System.setProperty("gnu.io.rxtx.SerialPorts", pty);
    }

    @After
    public void stopBoard()
    {
        board.destroy();
        System.setOut(out); // SystemLogger took them
        System.setErr(err);
    }

    @Test(timeout = 30000)
    public void connectsThroughJd2xx() throws Exception
    {
        // Expects a listed entry shaped like "USB<n> | text | <pty path>", with the path quoted so
        // its characters match literally.
        connect(new UsbSerialPort(), "USB\\d+ \\| .+ \\| " + Pattern.quote(pty));
    }

    @Test(timeout = 30000)
    public void connectsThroughJavaxComm() throws Exception
    {
        // The javax.comm backend lists the bare device path.
        connect(new SerialPortController(), Pattern.quote(pty));
    }

    /** The device goes away with bytes still queued: closing the port reports it once and closes. */
    @Test(timeout = 30000)
    public void jd2xxReportsAGoneDeviceOnceAndCloses() throws Exception
    {
        // The whole program runs here only so its dialogs are answered and their messages queued
        // in ProgramFixture.dialogs.
        ProgramFixture.freshConfig();
        ProgramFixture.startProgram(); // answers the program's dialogs
        UsbSerialPort port = new UsbSerialPort();
        port.openPort((String) port.listPorts().get(0), 7);
        assertTrue(port.isOpen());
        // The board is killed and reaped before the write, so the device is already gone when the
        // byte is queued.
        board.destroy();
        board.waitFor();
        port.writeByte(0x48);
        port.closePort();
        assertFalse(port.isOpen());
        // Exactly one report: the error dialog arrives, and no second dialog follows within a
        // second.
        assertTrue(ProgramFixture.nextDialog().startsWith("ERRORCODE 28"));
        assertNull(ProgramFixture.dialogs.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Registers a counting listener, picks the listed name matching entry, then opens the port at
     * setting 7, switches it to setting 14 via the board's 'F' and back, and closes it. After each
     * step the test checks isOpen, the callback counts and the stty speed.
     */
    private void connect(final HexFile port, String entry) throws Exception
    {
        port.addListener(new Notifiable()
        {
            public void appendChar(char c)
            {
                // setBaudRate runs before the character is recorded, so exchange only sees 'F'
                // once the switch has returned; that is why the switch is timed around that
                // exchange.
                if (c == 'F') // as BootController does on the board's 'F'
                    port.setBaudRate(14);
                received.append(c);
            }
            public void onPortOpened() { opened++; }
            public void onPortClosed() { closed++; }
        });
        String name = null;
        // Keeps the last matching name; if nothing matches, name stays null and the assertion
        // below prints the whole list.
        for (Object listed : port.listPorts())
            name = ((String) listed).matches(entry) ? (String) listed : name;
        assertNotNull("no " + entry + " in " + port.listPorts(), name);
        port.openPort(name, 7);
        assertTrue(port.isOpen());
        assertEquals(1, opened);
        // The test expects setting 7 to show as 38400 in stty, and later setting 14 as 500000.
        assertEquals("38400", speed());
        exchange(port, "[\u00d8B");
        long start = System.currentTimeMillis();
        exchange(port, "F");
        assertTrue("speed switch took too long", System.currentTimeMillis() - start < 1000);
        assertTrue(port.isOpen());
        assertEquals("500000", speed());
        exchange(port, "V");
        port.setBaudRate(7);
        assertEquals("38400", speed());
        port.closePort();
        assertFalse(port.isOpen());
        assertEquals(1, closed);
    }

    /** Bytes both ways: a string and queued bytes to the board, then the board's answer. */
    private void exchange(HexFile port, String answer) throws Exception
    {
        port.writeString("Hi");
        port.writeByte(0x48);
        port.writeByte(0xAA);
        port.flushOutput();
        // readNBytes blocks until all 4 bytes reach the script's stdout, so a lost byte ends in
        // the test's 30 s timeout rather than a wrong result.
        byte[] sent = board.getInputStream().readNBytes(4);
        assertEquals("Hi\u0048\u00aa", new String(sent, StandardCharsets.ISO_8859_1));

        // Cleared before the script sends, so only this answer is compared.
        received.setLength(0);
        board.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
        board.getOutputStream().flush();
        // Waits at most 200 × 20 ms = 4 s for as many characters as were sent.
        for (int i = 0; i < 200 && received.length() < answer.length(); i++)
            Thread.sleep(20);
        assertEquals(answer, received.toString());
    }

    private String speed() throws Exception
    {
        // stty -F prints the speed currently set on the pty device, which is the speed the backend
        // configured.
        Process stty = new ProcessBuilder("stty", "-F", pty, "speed").start();
        return new String(stty.getInputStream().readAllBytes()).trim();
    }
}
