/*
 * Tests the RP6 look and feel's own window decorations without showing any window; the class
 * switches that look and feel and decorated frames and dialogs on, and restores both afterwards.
 * One test presses the title pane's close button of a frame and of a dialog and expects one
 * WINDOW_CLOSING each. The others feed synthetic mouse events to a TitlePaneMouseHandler on a 400
 * × 300 frame, checking the cursor in each edge zone and the bounds after resize drags. All Swing
 * work runs on the event thread through onEdt.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.melrotec.plaf.rp6loader.RP6LookAndFeel;
import de.melrotec.plaf.rp6loader.RP6RootPaneUI;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WindowDecorationTest {
    /**
     * Saved so restoreLookAndFeel can hand later test classes in the same JVM the previous look
     * and feel.
     */
    private static LookAndFeel savedLaf;

    @BeforeClass
    public static void setLookAndFeel() throws Exception {
        savedLaf = UIManager.getLookAndFeel();
        UIManager.setLookAndFeel(new RP6LookAndFeel());
        // Must be set before any window is created: only windows built afterwards get a root pane
        // decorated by the look and feel, which the casts to RP6RootPaneUI rely on.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
    }

    @AfterClass
    public static void restoreLookAndFeel() throws Exception {
        JFrame.setDefaultLookAndFeelDecorated(false);
        JDialog.setDefaultLookAndFeelDecorated(false);
        UIManager.setLookAndFeel(savedLaf);
    }

    /** Runs the body on the event thread and rethrows its failure. */
    private static void onEdt(final Runnable body) throws Throwable {
        // invokeAndWait would wrap a failure in InvocationTargetException; catching it here
        // rethrows the original AssertionError, so JUnit reports the real failure.
        final Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { try { body.run(); } catch (Throwable t) { failure[0] = t; } }
        });
        if (failure[0] != null) throw failure[0];
    }

    /** The close button of a decorated window is laid out and sends the window WINDOW_CLOSING. */
    private static void assertCloseButtonCloses(Window w) {
        final int[] closing = new int[1];
        w.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { closing[0]++; }
        });
        // pack lays out the title pane without showing the window, giving the close button its
        // size and position.
        w.pack();
        RP6RootPaneUI ui = (RP6RootPaneUI) ((RootPaneContainer) w).getRootPane().getUI();
        assertTrue(ui.titlePane instanceof FrameTitlePane);
        JButton close = ((FrameTitlePane) ui.titlePane).closeButton;
        assertTrue(close.getAction() instanceof CloseAction);
        // The button must have a real width and sit in the right half of the title pane.
        assertTrue(close.getWidth() > 0 && close.getX() > ui.titlePane.getWidth() / 2);
        close.doClick();
        // Exactly one WINDOW_CLOSING per click.
        assertEquals(1, closing[0]);
        w.dispose();
    }

    @Test
    public void closeButtonOfFrameAndDialogSendsWindowClosing() throws Throwable {
        onEdt(new Runnable() {
            public void run() {
                JFrame f = new JFrame("Frame");
                f.getContentPane().setPreferredSize(new Dimension(300, 200));
                assertCloseButtonCloses(f);
                JDialog d = new JDialog((JFrame) null, "Dialog");
                d.getContentPane().setPreferredSize(new Dimension(200, 100));
                assertCloseButtonCloses(d);
            }
        });
    }

    private static JFrame frame;
    private static TitlePaneMouseHandler handler;

    /** A decorated frame 400 x 300 at (100, 100), never shown, and a mouse handler for it. */
    private static void makeFrame() {
        frame = new JFrame("Resize");
        frame.setBounds(100, 100, 400, 300);
        frame.setMinimumSize(new Dimension(200, 150));
        handler = new TitlePaneMouseHandler((RP6RootPaneUI) frame.getRootPane().getUI(), null);
    }

    private static MouseEvent at(int id, int x, int y) {
        // Coordinates are in the frame's own space, from (0, 0) to (399, 299), with a single click
        // of button 1.
        return new MouseEvent(frame, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    private static int cursorAt(int x, int y) {
        handler.mouseMoved(at(MouseEvent.MOUSE_MOVED, x, y));
        return frame.getCursor().getType();
    }

    @Test
    public void edgeZonesGiveResizeCursors() throws Throwable {
        onEdt(new Runnable() {
            public void run() {
                makeFrame();
                // Worked edges for the 400 × 300 frame: x = 395 is 5 px from the right edge and
                // gets E_RESIZE, while x = 390 is 10 px away and gets the default cursor. (15,
                // 299) lies in the last row and within 16 px of the left, so it is SW.
                assertEquals(Cursor.NW_RESIZE_CURSOR, cursorAt(2, 2));
                assertEquals(Cursor.NW_RESIZE_CURSOR, cursorAt(10, 3));   // corners reach 16 px along
                assertEquals(Cursor.N_RESIZE_CURSOR, cursorAt(200, 4));
                assertEquals(Cursor.NE_RESIZE_CURSOR, cursorAt(397, 10));
                assertEquals(Cursor.E_RESIZE_CURSOR, cursorAt(395, 150));
                assertEquals(Cursor.DEFAULT_CURSOR, cursorAt(390, 150));  // edges resize only in the outer 5 px
                assertEquals(Cursor.DEFAULT_CURSOR, cursorAt(200, 150));
                assertEquals(Cursor.SW_RESIZE_CURSOR, cursorAt(15, 299));
                assertEquals(Cursor.S_RESIZE_CURSOR, cursorAt(200, 296));
                // Once the frame is not resizable, even a corner gives the default cursor.
                frame.setResizable(false);
                assertEquals(Cursor.DEFAULT_CURSOR, cursorAt(2, 2));
                frame.dispose();
            }
        });
    }

    private static Rectangle drag(int fromX, int fromY, int toX, int toY) {
        // Reset before each drag, so every case starts from (100, 100, 400, 300).
        frame.setBounds(100, 100, 400, 300);
        handler.mousePressed(at(MouseEvent.MOUSE_PRESSED, fromX, fromY));
        handler.mouseDragged(at(MouseEvent.MOUSE_DRAGGED, toX, toY));
        handler.mouseReleased(at(MouseEvent.MOUSE_RELEASED, toX, toY));
        return frame.getBounds();
    }

    @Test
    public void resizeDragIsClampedToMinimumSize() throws Throwable {
        onEdt(new Runnable() {
            public void run() {
                makeFrame();
                // west edge: the east edge stays at 500, also when held at the minimum width
                assertEquals(new Rectangle(150, 100, 350, 300), drag(2, 150, 52, 150));
                // Dragging the west edge 350 px right would leave a width of 50, below the minimum
                // 200. Width is held at 200, and x becomes 500 - 200 = 300.
                assertEquals(new Rectangle(300, 100, 200, 300), drag(2, 150, 352, 150));
                // south-east corner: only the size changes, not below the minimum
                assertEquals(new Rectangle(100, 100, 200, 150), drag(397, 297, 50, 40));
                // South-east cases: a move of (-347, -257) would give 53 × 43, which is clamped to
                // 200 × 150, while (+53, +3) gives 453 × 303. North-west: a move of (+498, +498)
                // clamps to 200 × 150 with x = 500 - 200 = 300 and y = 400 - 150 = 250.
                assertEquals(new Rectangle(100, 100, 453, 303), drag(397, 297, 450, 300));
                // north-west corner past the minimum: right and bottom edges stay put
                assertEquals(new Rectangle(300, 250, 200, 150), drag(2, 2, 500, 500));
                frame.dispose();
            }
        });
    }
}
