/*
 * Checks that the hex file list and its categories survive a restart, and that Show hex data
 * works. Class setup writes three hex files and runs main in a child JVM on the same classpath.
 * There main adds and removes categories and files as a user does, then leaves through Device >
 * Exit. This JVM then starts the program and the tests check what it restored.
 */
package app.core;

import static app.core.ProgramFixture.command;
import static app.core.ProgramFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hex file list, kept in config/files.cfg across restarts, and Show hex data.
 * The first session runs in a child JVM (main below) and ends with Device > Exit; this JVM is the
 * next start.
 */
public class HexListTest {
    private static HexUploadPanel panel;

    /** The first session: categories and files as a user adds and removes them, then Exit. */
    public static void main(String[] args) throws Exception {
        try {
            ProgramFixture.startProgram();
            HexUploadPanel p = BootLoaderGlobals.fileManager;
            // A blank name and a cancelled prompt add no category, so spare ends up at index 0 and
            // robot at index 1.
            for (String name : new String[] {"  ", null, "spare", "robot"}) {
                ProgramFixture.nextInput = name;
                command(p, "ADD_CAT");
            }
            // Selecting robot makes the three files go into that category.
            SwingUtilities.invokeAndWait(() -> p.categoryCombo.setSelectedIndex(1));
            for (String name : new String[] {"a", "b", "c"}) {
                ProgramFixture.nextFile = new File("hexdir/" + name + ".hex").getAbsoluteFile();
                command(p, "ADD_HEX");
            }
            // Removing b leaves a and c; selecting index 1 again picks c, which the next start
            // must restore.
            SwingUtilities.invokeAndWait(() -> p.hexFileList.setSelectedIndex(1));
            command(p, "REM_HEX");
            SwingUtilities.invokeAndWait(() -> p.hexFileList.setSelectedIndex(1));
            // Showing a file makes "robot" the default category; then the category before it goes.
            command(p, "SHOW_HEX");
            SwingUtilities.invokeAndWait(() -> p.categoryCombo.setSelectedIndex(0));
            command(p, "REM_CAT");
            command(BootLoaderGlobals.parentFrame, "EXIT");
        } catch (Throwable t) {
            t.printStackTrace(SystemLogger.originalErr);
        }
        System.exit(1);
    }

    @BeforeClass
    public static void firstSessionThenNextStart() throws Exception {
        ProgramFixture.freshConfig();
        Files.createDirectories(Paths.get("hexdir"));
        for (String name : new String[] {"a", "b", "c"}) {
            // Each file holds its own name's bytes at address 0.
            ProgramFixture.writeHex("hexdir/" + name + ".hex", 0, name.getBytes());
        }
        // The child uses the same Java and classpath, and its output goes to hexlist-session.log
        // for inspection.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                           "-cp", System.getProperty("java.class.path"), HexListTest.class.getName())
            .redirectErrorStream(true).redirectOutput(new File("hexlist-session.log")).start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
        ProgramFixture.startProgram();
        panel = BootLoaderGlobals.fileManager;
    }

    @Test
    public void listSelectionAndFolderComeBackAtTheNextStart() throws Exception {
        assertEquals(Arrays.asList("robot"), panel.categories);
        assertEquals(1, panel.categoryCombo.getItemCount());
        ListModel files = panel.hexFileList.getModel();
        assertEquals(2, files.getSize());
        assertEquals("a.hex", files.getElementAt(0));
        assertEquals("c.hex", files.getElementAt(1));
        assertEquals(1, panel.hexFileList.getSelectedIndex());
        // The file chooser must reopen in the folder the files came from.
        assertEquals(new File("hexdir").getAbsoluteFile(), panel.fileChooser.getCurrentDirectory());
    }

    @Test
    public void showHexDataShowsTheSelectedFileInTheHexTab() throws Exception {
        // SHOW_HEX works on the restored selection, c.hex. The hex tab shows its path first, then
        // the file's text.
        command(panel, "SHOW_HEX");
        assertSame(BootLoaderGlobals.hexViewPanel, BootLoaderGlobals.parentFrame.tabbedPane.getSelectedComponent());
        String shown = ((JTextArea) field(BootLoaderGlobals.hexViewPanel, "textArea")).getText();
        assertTrue(shown, shown.startsWith(new File("hexdir/c.hex").getAbsolutePath()));
        assertTrue(shown, shown.contains(new String(Files.readAllBytes(Paths.get("hexdir/c.hex")))));
    }
}
