/*
 * Moves and resizes a custom-decorated window with the mouse. A press either starts a move, when
 * it lands on the title pane of a window that is not maximized, or records the data for a resize,
 * when it lands outside the title pane of a resizable window that is not maximized. Drags then
 * apply the move or the resize, and the release clears both. Mouse motion picks the cursor from a
 * 5x5 grid of edge zones through RP6RootPaneUI.cursorTypes, and a double click on the title pane
 * toggles a frame's maximized state.
 */
package app.core;

import de.melrotec.plaf.rp6loader.RP6RootPaneUI;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

/**
 * Moves and resizes a window with custom decoration. Drag state is kept here, while the root pane,
 * titlePane, window and savedCursor are read from rootPaneUi.
 */
public final class TitlePaneMouseHandler implements MouseInputListener
{
    /**
     * Cursor type of the edge being resized, or 0 when no resize is active. It is set on press and
     * cleared on release.
     */
    private int     resizeEdge;
    /**
     * True while the window follows the pointer for a move.
     */
    private boolean dragging;
    /**
     * Press point in window coordinates. A move shifts the window by the pointer's offset from it,
     * and north and west resizes measure their deltas from it.
     */
    private int     dragStartX, dragStartY;
    /**
     * Window size at the press, used by south and east resizes to turn the pointer position into a
     * target size.
     */
    private int     startWidth, startHeight;

    private RP6RootPaneUI rootPaneUi;

    public final void mousePressed(MouseEvent ev) {
        JRootPane rootPane = rootPaneUi.rootPane;

        if (rootPane.getWindowDecorationStyle() == JRootPane.NONE) {
            return;
        }

        Point loc = ev.getPoint();
        Window w = (Window) ev.getSource();
        if (w != null) {
            w.toFront();
        }
        // The press point is converted to titlePane coordinates so that contains() can tell
        // whether it landed on the title bar.
        Point convertedLoc = SwingUtilities.convertPoint(w, loc, rootPaneUi.titlePane);

        int state = 0;
        Frame frame = null;
        Dialog dialog = null;

        if (w instanceof Frame) {
            frame = (Frame) w;
            state = frame.getExtendedState();
        }
        else if (w instanceof Dialog) {
            dialog = (Dialog) w;
        }

        // Over the title pane: start moving the window.
        if (rootPaneUi.titlePane != null && rootPaneUi.titlePane.contains(convertedLoc)) {
            // A move needs a dialog or a frame that is not maximized, and a press at least 5
            // pixels from the top, left and right edges. A title-pane press inside that band
            // starts neither a move nor a resize.
            if ((frame != null && ((state & Frame.MAXIMIZED_BOTH) == 0)) || (dialog != null)) {
                if (loc.y >= 5 && loc.x >= 5 && loc.x < w.getWidth() - 5) {
                    dragging = true;
                    dragStartX = loc.x;
                    dragStartY = loc.y;
                    return;
                }
            }
        }
        // Not over the title pane, handle resizing.
        else if ((frame != null && frame.isResizable() && (state & Frame.MAXIMIZED_BOTH) == 0) || (dialog != null && dialog.isResizable())) {
            dragStartX = loc.x;
            dragStartY = loc.y;
            startWidth = w.getWidth();
            startHeight = w.getHeight();
            // resizeEdge is whatever cursorTypes holds for the zone under the press. If that is 0,
            // later drags do nothing.
            resizeEdge = cursorForEdge(cursorZone(w, loc.x, loc.y));
        }
    }

    /**
     * During a drag the window is validated only when dynamic layout is active. Validating here
     * lays it out once at its final size.
     */
    public final void mouseReleased(MouseEvent ev) {
        if (resizeEdge != 0 && rootPaneUi.window != null) {
            if (!rootPaneUi.window.isValid()) {
                rootPaneUi.window.validate();
                rootPaneUi.rootPane.repaint();
            }
        }
        dragging = false;
        resizeEdge = 0;
    }

    public final void mouseMoved(MouseEvent ev) {
        JRootPane rootPane = rootPaneUi.rootPane;

        if (rootPane.getWindowDecorationStyle() == JRootPane.NONE) {
            return;
        }

        Frame frame = null;
        Dialog dialog = null;
        Window w = (Window) ev.getSource();

        if (w instanceof Frame) {
            frame = (Frame) w;
        }
        else if (w instanceof Dialog) {
            dialog = (Dialog) w;
        }

        // Update the cursor
        int cursor = cursorForEdge(cursorZone(w, ev.getX(), ev.getY()));

        // The resize cursor is shown only for a nonzero zone cursor on a resizable window that is
        // not maximized. Otherwise the cursor saved in mouseEntered is restored.
        if (cursor != 0 && ((frame != null && frame.isResizable() && ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0)) || (dialog != null && dialog.isResizable()))) {
            w.setCursor(Cursor.getPredefinedCursor(cursor));
        }
        else {
            w.setCursor(rootPaneUi.savedCursor);
        }
    }

    /**
     * Adds the deltas, then clamps to the minimum size. When the left or top edge moved, the clamp
     * also shifts x or y back, so the opposite edge stays fixed. Example: width 200, minimum 150,
     * west edge dragged right by 80 gives x+80 and width 120, then a correction of 30 yields x+50
     * and width 150.
     */
    private static void resizeBounds(Rectangle bounds, Dimension minimumSize, int xChange, int yChange,
            int wChange, int hChange) {
        bounds.x += xChange;
        bounds.y += yChange;
        bounds.width += wChange;
        bounds.height += hChange;
        if (minimumSize != null) {
            if (bounds.width < minimumSize.width) {
                int correction = minimumSize.width - bounds.width;
                if (xChange != 0) {
                    bounds.x -= correction;
                }
                bounds.width = minimumSize.width;
            }
            if (bounds.height < minimumSize.height) {
                int correction = minimumSize.height - bounds.height;
                if (yChange != 0) {
                    bounds.y -= correction;
                }
                bounds.height = minimumSize.height;
            }
        }
    }

    public final void mouseDragged(MouseEvent ev) {
        Window w = (Window) ev.getSource();
        Point pt = ev.getPoint();

        if (dragging) {
            Point windowPt = w.getLocationOnScreen();

            // The pointer's offset from the press point is added to the window's screen position.
            // Because the window follows, the pointer returns to dragStart in window coordinates.
            // A press at (50,10) and an event at (57,10) move the window 7 pixels right.
            windowPt.x += (pt.x - dragStartX);
            windowPt.y += (pt.y - dragStartY);
            w.setLocation(windowPt);
        }
        else if (resizeEdge != 0) {
            Rectangle r = w.getBounds();
            Rectangle startBounds = new Rectangle(r);
            Dimension min = w.getMinimumSize();

            // North and west deltas are taken from the press point, because the window origin
            // moves with that edge. South and east build the target size as the pointer plus
            // (start size minus press offset). Example: startWidth 400, press x 395, pointer x 420
            // gives a target of 425, passed as 425 minus the current width.
            switch (resizeEdge) {
            case Cursor.N_RESIZE_CURSOR:
                resizeBounds(r, min, 0, pt.y - dragStartY, 0, -(pt.y - dragStartY));
                break;
            case Cursor.S_RESIZE_CURSOR:
                resizeBounds(r, min, 0, 0, 0, (pt.y + (startHeight - dragStartY)) - r.height);
                break;
            case Cursor.W_RESIZE_CURSOR:
                resizeBounds(r, min, pt.x - dragStartX, 0, -(pt.x - dragStartX), 0);
                break;
            case Cursor.E_RESIZE_CURSOR:
                resizeBounds(r, min, 0, 0, (pt.x + (startWidth - dragStartX)) - r.width, 0);
                break;
            case Cursor.NW_RESIZE_CURSOR:
                resizeBounds(r, min, pt.x - dragStartX, pt.y - dragStartY, -(pt.x - dragStartX),
                             -(pt.y - dragStartY));
                break;
            case Cursor.NE_RESIZE_CURSOR:
                resizeBounds(r, min, 0, pt.y - dragStartY, (pt.x + (startWidth - dragStartX)) - r.width,
                             -(pt.y - dragStartY));
                break;
            case Cursor.SW_RESIZE_CURSOR:
                resizeBounds(r, min, pt.x - dragStartX, 0, -(pt.x - dragStartX), (pt.y + (startHeight - dragStartY))
                        - r.height);
                break;
            case Cursor.SE_RESIZE_CURSOR:
                resizeBounds(r, min, 0, 0, (pt.x + (startWidth - dragStartX)) - r.width, (pt.y + (startHeight - dragStartY)) - r.height);
                break;
            }
            // Bounds are set only when they changed. Validation and repaint happen during the drag
            // only with dynamic layout active; otherwise mouseReleased does them.
            if (!r.equals(startBounds)) {
                w.setBounds(r);
                // Defer repaint/validate on mouse move
                if (Toolkit.getDefaultToolkit().isDynamicLayoutActive()) {
                    w.validate();
                    rootPaneUi.rootPane.repaint();
                }
            }
        }
    }

    public final void mouseEntered(MouseEvent ev) {
        Window w = (Window) ev.getSource();
        // The cursor in effect on entry is saved so that mouseMoved and mouseExited can restore
        // it.
        rootPaneUi.savedCursor = w.getCursor();
        mouseMoved(ev);
    }

    public final void mouseExited(MouseEvent ev) {
        Window w = (Window) ev.getSource();
        w.setCursor(rootPaneUi.savedCursor);
    }

    public final void mouseClicked(MouseEvent ev) {
        Window w = (Window) ev.getSource();
        Frame f = null;

        if (w instanceof Frame) {
            f = (Frame) w;
        }
        else {
            return;
        }

        Point convertedLoc = SwingUtilities.convertPoint(w, ev.getPoint(), rootPaneUi.titlePane);

        int state = f.getExtendedState();

        // Check for double click on title pane
        if (rootPaneUi.titlePane != null && rootPaneUi.titlePane.contains(convertedLoc)) {
            // Only a left-button click with an even click count counts, so on a resizable frame a
            // fourth click toggles MAXIMIZED_BOTH again. Non-resizable frames ignore it.
            if ((ev.getClickCount() % 2) == 0 && ((ev.getModifiers() & InputEvent.BUTTON1_MASK) != 0)) {
                if (f.isResizable()) {
                    if ((state & Frame.MAXIMIZED_BOTH) != 0) {
                        f.setExtendedState(state & ~Frame.MAXIMIZED_BOTH);
                    }
                    else {
                        f.setExtendedState(state | Frame.MAXIMIZED_BOTH);
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * Combines the horizontal and vertical bands into a zone from 0 to 24, row by row. Example: x
     * 3 and y 100 in a 400x300 window give bands 0 and 2, so zone 10.
     */
    private int cursorZone(Component w, int x, int y) {
        int zx = edgeZone(x, w.getWidth());
        int zy = edgeZone(y, w.getHeight());
        if (zx == -1 || zy == -1) {
            return -1;
        }
        return 5 * zy + zx;
    }

    /**
     * Zone -1 maps to 0, meaning no resize cursor. Any other zone indexes
     * RP6RootPaneUI.cursorTypes.
     */
    private static int cursorForEdge(int cursorZone) {
        if (cursorZone == -1) {
            return 0;
        }
        return RP6RootPaneUI.cursorTypes[cursorZone];
    }

    /**
     * Bands along one axis are 0 within 5 pixels of the start, 1 within 16, 4 within 5 of the end,
     * 3 within 16 of the end, and 2 elsewhere. The near-start checks run first, so they win in a
     * window under 32 pixels.
     */
    private static int edgeZone(int coord, int size) {
        if (coord < 5) {
            return 0;
        }
        if (coord < 16) {
            return 1;
        }
        if (coord >= (size - 5)) {
            return 4;
        }
        if (coord >= (size - 16)) {
            return 3;
        }
        return 2;
    }

    public TitlePaneMouseHandler(RP6RootPaneUI rpui, TitlePaneMouseHandler prev) {
        rootPaneUi = rpui;
    }
}
