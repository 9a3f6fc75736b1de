/*
 * Checks the Preferences window, About, Help, leaving by closing the window, and the config rules.
 * The config starts with timeout 20000 and retryWrite 0 to check the clamping at start. The
 * preferences window is opened once, and its fields are reached by reflection and changed on the
 * event thread. One test saves settings and deletes files.cfg, then runs main in a child JVM that
 * prints what it read and closes the main window; the test then checks that both config files were
 * written again.
 */
package app.core;

import static app.core.ProgramFixture.command;
import static app.core.ProgramFixture.field;
import static app.core.ProgramFixture.nextDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Preferences, About, Help, Exit by closing the window, and the rules of the
 * config: SortedProperties, the clamping of timeout and retryWrite at start.
 */
public class PreferencesTest {
    private static final Path CONFIG = Paths.get("config/rp6loader.cfg");
    private static PreferencesFrame prefs;
    /**
     * Both values are saved straight after start, before any test changes them.
     */
    private static int timeoutAtStart;
    private static int retryWriteAtStart;

    /** The next start, in a child JVM: prints what it read, then closes the main window. */
    public static void main(String[] args) throws Exception {
        try {
            ProgramFixture.startProgram();
            // The READ line goes to the original stdout, so the parent can find it in
            // next-start.log. Menu 1's title shows which language was loaded.
            SystemLogger.originalOut.println("READ " + BootLoaderGlobals.language + " " + BootLoaderGlobals.timeout
                                             + " " + BootLoaderGlobals.invertReset + " " + BootLoaderGlobals.forceLowSpeed
                                             + " " + BootLoaderGlobals.parentFrame.getJMenuBar().getMenu(1).getText());
            JFrame frame = BootLoaderGlobals.parentFrame;
            SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        } catch (Throwable t) {
            t.printStackTrace(SystemLogger.originalErr);
        }
        // The parent needs exit value 0, so this line runs only if closing the window did not end
        // the JVM.
        System.exit(1);
    }

    @BeforeClass
    public static void start() throws Exception {
        // Both values are out of range: timeout has to come back as 12000 and retryWrite as 1.
        ProgramFixture.freshConfig("BootLoader.timeout=20000", "BootLoader.retryWrite=0");
        ProgramFixture.startProgram();
        timeoutAtStart = BootLoaderGlobals.timeout;
        retryWriteAtStart = BootLoaderGlobals.retryWrite;
        prefs = (PreferencesFrame) field(BootLoaderGlobals.parentFrame, "prefsDialog");
        // PREFS opens the window once; the tests then work on its fields.
        command(BootLoaderGlobals.parentFrame, "PREFS");
        ProgramFixture.dialogs.clear();
    }

    private static void setTimeout(String text) throws Exception {
        JTextField field = (JTextField) field(prefs, "timeoutField");
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    /** Ticks both boxes, types the timeout and picks Deutsch, as the user does in the window. */
    private static void edit() throws Exception {
        IconToggleButton invert = (IconToggleButton) field(prefs, "invertResetBox");
        IconToggleButton lowSpeed = (IconToggleButton) field(prefs, "forceLowSpeedBox");
        JComboBox languages = (JComboBox) field(prefs, "languageBox");
        setTimeout("5000");
        SwingUtilities.invokeAndWait(() -> {
            // doClick flips each box, so edit ticks them only when they start clear, as after
            // opening with the stored false values.
            invert.doClick();
            lowSpeed.doClick();
            languages.setSelectedItem("Deutsch");
        });
    }

    @Test
    public void startClampsTimeoutAndRetryWrite() {
        assertEquals(12000, timeoutAtStart);
        assertEquals(1, retryWriteAtStart);
    }

    @Test
    public void timeoutIsTakenOnlyFrom2000To12000() throws Exception {
        // 2000 is the lower bound, so it must be taken without any dialog.
        setTimeout("2000");
        command(prefs, "APPLY");
        assertNull(ProgramFixture.dialogs.poll(1, TimeUnit.SECONDS));
        assertEquals(2000, BootLoaderGlobals.timeout);
        // 1999 and 12001 are out of range and "two" is not a number. Each gives code 15 and leaves
        // the timeout at 2000; "two" goes through OK to show that OK checks the value too.
        for (String bad : new String[] {"1999", "12001", "two"}) {
            setTimeout(bad);
            command(prefs, bad.equals("two") ? "OK" : "APPLY");
            assertTrue(nextDialog().startsWith("ERRORCODE 15"));
            assertEquals(2000, BootLoaderGlobals.timeout);
        }
        assertNull(ProgramFixture.dialogs.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void cancelDropsOkWritesAndTheNextStartReadsItBack() throws Exception {
        // The file's bytes are kept to prove that CANCEL writes nothing.
        byte[] before = Files.readAllBytes(CONFIG);
        edit();
        command(prefs, "CANCEL");
        assertFalse(prefs.isVisible());
        assertEquals("en_EN", BootLoaderGlobals.language);
        assertFalse(BootLoaderGlobals.invertReset);
        assertTrue(Arrays.equals(before, Files.readAllBytes(CONFIG)));

        // Reopening and pressing OK with no changes must give no dialog and keep the old values,
        // showing that CANCEL also reset the window.
        command(BootLoaderGlobals.parentFrame, "PREFS");
        command(prefs, "OK");
        assertNull(ProgramFixture.dialogs.poll(1, TimeUnit.SECONDS));
        assertEquals("en_EN", BootLoaderGlobals.language);
        assertFalse(BootLoaderGlobals.invertReset);

        edit();
        command(prefs, "OK");
        // Only the language change asks for a restart, and it gives exactly one dialog.
        assertEquals("Please restart the program to change the language.", nextDialog());
        assertNull(ProgramFixture.dialogs.poll(1, TimeUnit.SECONDS));
        List<String> saved = Files.readAllLines(CONFIG);
        assertTrue(saved.toString(), saved.containsAll(Arrays.asList("Global.lang=de_DE", "BootLoader.timeout=5000",
                                                                      "BootLoader.invertReset=true", "BootLoader.forceLowSpeed=true")));

        // Exit writes both files: the next start finds files.cfg gone and a line of rp6loader.cfg missing.
        Files.write(CONFIG, saved.stream().filter(l -> !l.startsWith("BootLoader.useNativeLib.other")).collect(Collectors.toList()));
        Files.delete(Paths.get("config/files.cfg"));
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                           "-cp", System.getProperty("java.class.path"), PreferencesTest.class.getName())
            .redirectErrorStream(true).redirectOutput(new File("next-start.log")).start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        String out = new String(Files.readAllBytes(Paths.get("next-start.log")));
        assertEquals(out, 0, child.exitValue());
        // Optionen is the German menu title, showing that the child loaded the saved language.
        assertTrue(out, out.contains("READ de_DE 5000 true true Optionen"));
        assertTrue(Files.readAllLines(CONFIG).contains("BootLoader.useNativeLib.other=RXTX"));
        assertTrue(Files.readAllLines(Paths.get("config/files.cfg")).contains("Files.LINUX.categories=0"));
    }

    @Test
    public void aboutWindowAndHelpMessage() throws Exception {
        command(BootLoaderGlobals.parentFrame, "ABOUT");
        assertTrue(((JFrame) field(BootLoaderGlobals.parentFrame, "aboutFrame")).isShowing());
        command(BootLoaderGlobals.parentFrame, "HELP");
        assertEquals("There is no help available yet.", nextDialog());
    }

    @Test
    public void sortedPropertiesReadTypedValuesAndStoreSortedLines() throws Exception {
        SortedProperties p = new SortedProperties();
        p.setProperty("b.int", "0x1F");
        p.setProperty("a.blank", " ");
        p.setProperty("c.bool", "TRUE");
        p.setProperty("a", "x y");
        // 0x1F is read as hex (31). A value of only a space counts as missing, so the default 7 is
        // returned, and so is "none" for the string.
        assertEquals(31, p.getIntProperty("b.int", 0));
        assertEquals(7, p.getIntProperty("a.blank", 7));
        assertEquals(7, p.getIntProperty("missing", 7));
        // TRUE in capitals reads as true.
        assertTrue(p.getBooleanProperty("c.bool", false));
        assertEquals("x y", p.getStringProperty("a", null));
        assertEquals("none", p.getStringProperty("a.blank", "none"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out, "head");
        List<String> lines = Arrays.asList(out.toString("ISO-8859-1").split("\n"));
        // After the three header lines the entries come sorted as written lines, not by bare key.
        // "a.blank=" comes before "a=" because '.' (0x2E) is lower than '=' (0x3D). The space
        // value is stored escaped as "\ ".
        assertEquals(Arrays.asList("a.blank=\\ ", "a=x y", "b.int=0x1F", "c.bool=TRUE"), lines.subList(3, lines.size()));
        SortedProperties back = new SortedProperties();
        back.load(new ByteArrayInputStream(out.toByteArray()));
        // Loading the stored text again must give back an equal set of properties.
        assertEquals(p, back);
    }
}
