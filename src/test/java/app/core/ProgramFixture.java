package app.core;

import de.melrotec.rp6loader.Init;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program in this JVM as a user does (Init.main, in the test working folder with a
 * fresh config/), plays the target with stubs/target_board.py on a pseudo-terminal, and answers
 * the modal dialogs the program opens: their messages are kept in {@link #dialogs}.
 */
final class ProgramFixture {
    static final Path REPO = Paths.get(System.getProperty("basedir", "../..")).toAbsolutePath();
    static final BlockingQueue<String> dialogs = new LinkedBlockingQueue<String>();
    /** Text typed into the next input dialog; null presses Cancel. */
    static volatile String nextInput;
    /** The file the next file chooser approves; null cancels it. */
    static volatile File nextFile;
    static Process board;
    static String boardPort;
    static final BlockingQueue<String> boardLines = new LinkedBlockingQueue<String>();

    private ProgramFixture() {
    }

    /** Resets config/ to the tracked boards.cfg plus the given lines for config/rp6loader.cfg. */
    static void freshConfig(String... configLines) throws Exception {
        Path config = Paths.get("config");
        Files.createDirectories(config);
        Files.deleteIfExists(config.resolve("files.cfg"));
        Files.deleteIfExists(config.resolve("rp6loader.cfg"));
        Files.copy(REPO.resolve("config/boards.cfg"), config.resolve("boards.cfg"),
                   StandardCopyOption.REPLACE_EXISTING);
        if (configLines.length > 0) {
            Files.write(config.resolve("rp6loader.cfg"), java.util.Arrays.asList(configLines));
        }
    }

    /** Starts the board stand-in; its pseudo-terminal is the port RXTX lists. */
    static void startBoard(String... options) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<String>();
        command.add("python3");
        command.add(REPO.resolve("stubs/target_board.py").toString());
        command.addAll(java.util.Arrays.asList(options));
        board = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader boardOut = new BufferedReader(new InputStreamReader(board.getInputStream()));
        boardPort = boardOut.readLine().split(" ")[1];
        Thread reader = new Thread(() -> boardOut.lines().forEach(boardLines::add));
        reader.setDaemon(true);
        reader.start();
        System.setProperty("gnu.io.rxtx.SerialPorts", boardPort);
        Runtime.getRuntime().addShutdownHook(new Thread(board::destroy));
    }

    /** Takes the stand-in's lines until one starts with the given event; null after 15 s. */
    static String boardLine(String event) throws Exception {
        String line;
        while ((line = boardLines.poll(15, TimeUnit.SECONDS)) != null) {
            if (line.startsWith(event)) {
                return line;
            }
        }
        return null;
    }

    /** Starts the program as Init.main does and waits for its main window. */
    static void startProgram() throws Exception {
        Init.main(new String[0]);
        await(() -> BootLoaderGlobals.parentFrame != null && BootLoaderGlobals.parentFrame.isShowing(), 20000);
        Thread answerer = new Thread(ProgramFixture::answerDialogs);
        answerer.setDaemon(true);
        answerer.start();
    }

    private static void answerDialogs() {
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    answer((JDialog) w);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void answer(JDialog dialog) {
        try {
            SwingUtilities.invokeAndWait(() -> answerNow(dialog));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void answerNow(JDialog dialog) {
        JOptionPane pane = find(dialog, JOptionPane.class);
        JFileChooser chooser = find(dialog, JFileChooser.class);
        if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
            dialogs.add(String.valueOf(pane.getMessage()));
            Object[] options = pane.getOptions();
            if (pane.getWantsInput()) {
                pane.setInputValue(nextInput);
                pane.setValue(nextInput == null ? options[1] : options[0]);
            } else {
                pane.setValue(options[0]);
            }
        } else if (chooser != null) {
            if (nextFile == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(nextFile);
                chooser.approveSelection();
            }
        }
    }

    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sends a command to a listener on the event thread, as a menu item or button does. */
    static void command(ActionListener target, String command) throws Exception {
        SwingUtilities.invokeAndWait(() -> target.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, command)));
    }

    /** The next dialog message within 10 s, or null. */
    static String nextDialog() throws Exception {
        return dialogs.poll(10, TimeUnit.SECONDS);
    }

    static void await(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached within " + millis + " ms");
            }
            Thread.sleep(50);
        }
    }

    /** Writes data as an Intel HEX file of 16-byte records from address start, with its EOF record. */
    static File writeHex(String name, int start, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i += 16) {
            int n = Math.min(16, data.length - i);
            int address = start + i;
            int sum = n + (address >> 8) + (address & 0xFF);
            hex.append(String.format(":%02X%04X00", n, address));
            for (int j = 0; j < n; j++) {
                hex.append(String.format("%02X", data[i + j] & 0xFF));
                sum += data[i + j] & 0xFF;
            }
            hex.append(String.format("%02X%n", (-sum) & 0xFF));
        }
        hex.append(":00000001FF\n");
        File f = new File(name).getAbsoluteFile();
        Files.write(f.toPath(), hex.toString().getBytes());
        return f;
    }

    /** Reads a private field of the program's objects, as the user reads it on screen. */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
