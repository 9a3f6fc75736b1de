/*
 * Draws and runs the title bar of a decorated window. The constructor builds one system menu and
 * the three buttons from shared actions, so each menu item and its button share one enabled state.
 * addNotify hooks a window, window-state and property listener onto the window ancestor and syncs
 * the active and maximized state, and removeNotify unhooks them. Window activation sets a
 * paintActive client property on the buttons, state changes go through setFrameState, and
 * paintComponent reads the laid-out buttons to decide where the title and tiles go.
 */
package app.core;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Title pane of a decorated frame or dialog (RP6RootPaneUI puts it on the root pane): the system
 * menu, the title, a tiled band in the free space and the buttons. TitlePaneLayout places the
 * buttons from the trailing edge: closeButton (its face gives the button size), then
 * maximizeButton, then iconifyButton. A dialog gets only the close button.
 */
public final class FrameTitlePane extends JComponent {
    static final int iconWidth = 16;
    static final int iconHeight = 16;
    static final int buttonWidth = 16;
    static final int buttonHeight = 16;

    /** The root pane this title pane decorates. */
    JComponent hostComponent;
    /** Its window, while the title pane is displayable. */
    Window window;
    /**
     * Menu bar holding the single system menu; it is added only for FRAME decoration, and
     * paintComponent uses its presence to decide where the title starts.
     */
    FrameMenuBar systemButton;
    JButton closeButton;
    JButton maximizeButton;
    JButton iconifyButton;
    /** The frame's extended state, as last seen. */
    int state;

    /**
     * Shared by the system menu and the maximize button; setFrameState swaps which of this and
     * restoreAction the button carries and enables each by the frame's resizability and maximized
     * bit.
     */
    private final Action maximizeAction = new MaximizeAction(this);
    private final Action restoreAction = new RestoreAction(this);
    /**
     * One tile painter per colour set for the band after the title; both start at size zero and
     * paintComponent sets their size before every paint.
     */
    private final TiledIcon activeTiles = new TiledIcon(0, 0, MetalLookAndFeel.getPrimaryControl(),
            MetalLookAndFeel.getPrimaryControlDarkShadow(), MetalLookAndFeel.getPrimaryControlHighlight());
    private final TiledIcon inactiveTiles = new TiledIcon(0, 0, MetalLookAndFeel.getControl(),
            MetalLookAndFeel.getControlDarkShadow(), MetalLookAndFeel.getControlHighlight());
    private final FramePropertyListener propertyListener = new FramePropertyListener(this, null);
    /**
     * One adapter serves as both window listener and window-state listener, so activation changes
     * repaint the buttons and state changes reach setFrameState without forcing.
     */
    private final WindowAdapter windowListener = new WindowAdapter() {
        public void windowActivated(WindowEvent e) {
            setActive(true);
        }

        public void windowDeactivated(WindowEvent e) {
            setActive(false);
        }

        public void windowStateChanged(WindowEvent e) {
            setFrameState(e.getNewState(), false);
        }
    };

    public FrameTitlePane(JRootPane root) {
        hostComponent = root;
        setLayout(new TitlePaneLayout(this, null));
        setFont(UIManager.getFont("InternalFrame.titleFont"));

        Action closeAction = new CloseAction(this);
        Action iconifyAction = new IconifyAction(this);
        // The menu has an empty title; its items run restore, iconify, maximize, a separator, then
        // close.
        JMenu menu = new JMenu("");
        menu.add(restoreAction);
        menu.add(iconifyAction);
        menu.add(maximizeAction);
        menu.addSeparator();
        menu.add(closeAction);
        systemButton = new FrameMenuBar(this, null);
        systemButton.setFocusable(false);
        systemButton.add(menu);

        // Each button gets its own glyph number for ButtonGlyphIcon and its own action; all three
        // are built even for a dialog, so setActive can touch them in every case.
        closeButton = createButton(1, closeAction);
        maximizeButton = createButton(2, maximizeAction);
        iconifyButton = createButton(3, iconifyAction);
        // Close is added for every decoration style, the menu, maximize and iconify buttons only
        // for FRAME.
        add(closeButton);
        if (root.getWindowDecorationStyle() == JRootPane.FRAME) {
            add(systemButton);
            add(maximizeButton);
            add(iconifyButton);
        }
    }

    private static JButton createButton(int glyph, Action action) {
        JButton button = new JButton(action);
        // The text is hidden so only the glyph icon shows, and the empty border keeps the button
        // the size of its icon.
        button.setHideActionText(true);
        button.setIcon(new ButtonGlyphIcon(glyph));
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setFocusable(false);
        return button;
    }

    public void addNotify() {
        super.addNotify();
        // The window is looked up here because the pane has no window ancestor before it is
        // displayable; if there is still none, no listeners are added and window stays null.
        window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            window.addWindowListener(windowListener);
            window.addWindowStateListener(windowListener);
            window.addPropertyChangeListener(propertyListener);
            setActive(window.isActive());
            if (getFrame() != null) {
                // always=true forces the update even when the stored state equals the new one, as
                // on a first attach where both are 0 (Frame.NORMAL).
                setFrameState(getFrame().getExtendedState(), true);
            }
        }
    }

    public void removeNotify() {
        super.removeNotify();
        if (window != null) {
            window.removeWindowListener(windowListener);
            window.removeWindowStateListener(windowListener);
            window.removePropertyChangeListener(propertyListener);
        }
        // Cleared so paintComponent paints as active and getFrame returns null while detached.
        window = null;
    }

    Frame getFrame() {
        return window instanceof Frame ? (Frame) window : null;
    }

    String getTitleText() {
        // Any other window type, or no window, yields null, and paintComponent then draws no
        // title.
        if (window instanceof Frame) {
            return ((Frame) window).getTitle();
        }
        if (window instanceof Dialog) {
            return ((Dialog) window).getTitle();
        }
        return null;
    }

    /**
     * Stores the activity as a Boolean client property on all three buttons for their painting to
     * read, then repaints so the background and tiles switch colour set.
     */
    private void setActive(boolean active) {
        Boolean paintActive = Boolean.valueOf(active);
        closeButton.putClientProperty("paintActive", paintActive);
        maximizeButton.putClientProperty("paintActive", paintActive);
        iconifyButton.putClientProperty("paintActive", paintActive);
        repaint();
    }

    /**
     * Records the frame's extended state: the maximize button restores a maximized frame, and it
     * is there only while the frame is resizable.
     */
    void setFrameState(int newState, boolean always) {
        Frame frame = getFrame();
        // Nothing to do when detached (including a dialog, whose getFrame is null) or when the
        // state is unchanged and not forced.
        if (frame == null || (newState == state && !always)) {
            return;
        }
        // Any set bit of MAXIMIZED_BOTH counts, so MAXIMIZED_HORIZ alone is treated as maximized.
        boolean maximized = (newState & Frame.MAXIMIZED_BOTH) != 0;
        maximizeAction.setEnabled(frame.isResizable() && !maximized);
        restoreAction.setEnabled(frame.isResizable() && maximized);
        // setAction reconfigures the button from the action, which resets its icon, so the glyph
        // face is saved first and put back after the swap.
        Icon face = maximizeButton.getIcon();
        maximizeButton.setAction(maximized ? restoreAction : maximizeAction);
        maximizeButton.setIcon(face);
        // The button is added or removed only when resizability and its presence disagree, so
        // layout is redone only on a real change.
        if (frame.isResizable() != (maximizeButton.getParent() != null)) {
            if (frame.isResizable()) {
                add(maximizeButton);
            } else {
                remove(maximizeButton);
            }
            revalidate();
            repaint();
        }
        state = newState;
    }

    /**
     * Paints the background, the title after the system menu, and the tiles in the space left
     * before the buttons.
     */
    protected void paintComponent(Graphics g) {
        // With no window the pane paints as active; x starts 5 pixels after the system menu when
        // it is shown, otherwise 5 pixels in.
        boolean active = window == null || window.isActive();
        int x = systemButton.getParent() != null ? systemButton.getX() + systemButton.getWidth() + 5 : 5;
        int end = getWidth();
        // end becomes the leftmost x of any button already laid out (zero width means not yet
        // placed); in a pane 300 wide with buttons at 252, 268 and 284, end is 252.
        Component[] parts = getComponents();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != systemButton && parts[i].getWidth() > 0) {
                end = Math.min(end, parts[i].getX());
            }
        }

        g.setColor(active ? MetalLookAndFeel.getWindowTitleBackground()
                          : MetalLookAndFeel.getWindowTitleInactiveBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        String title = getTitleText();
        if (title != null) {
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            g.setColor(active ? MetalLookAndFeel.getWindowTitleForeground()
                              : MetalLookAndFeel.getWindowTitleInactiveForeground());
            // Centres the text vertically: half the free height gives the top of the line box and
            // the ascent moves down to the baseline, so a 20-high pane with a 14-high font puts
            // the baseline at 3 + ascent.
            g.drawString(title, x, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
            x += fm.stringWidth(title) + 5;
        }
        TiledIcon tiles = active ? activeTiles : inactiveTiles;
        // The band runs from after the title to 5 pixels before the first button and is inset 3
        // pixels top and bottom; a title that reaches past that makes the width zero or negative.
        tiles.setTileSize(end - 5 - x, getHeight() - 6);
        tiles.paintIcon(this, g, x, 3);
    }
}
