package de.melrotec.plaf.rp6loader;

import app.core.FrameTitlePane;
import app.core.RootPaneLayout;
import app.core.TitlePaneMouseHandler;

import java.awt.Cursor;
import java.awt.LayoutManager;
import java.awt.Window;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRootPaneUI;

/**
 * Root pane UI that decorates a frame or dialog whose root pane has a window decoration style: a
 * window border, a FrameTitlePane above the menu bar and content (RootPaneLayout), and a
 * TitlePaneMouseHandler on the window that moves and resizes it.
 */
public class RP6RootPaneUI extends BasicRootPaneUI {
	/**
	 * Cursor type for each of the 5x5 edge zones of a window (TitlePaneMouseHandler numbers them
	 * row by row); 0 is no resize zone.
	 */
	public static final int[] cursorTypes = {
		Cursor.NW_RESIZE_CURSOR, Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR,
		Cursor.NW_RESIZE_CURSOR, 0, 0, 0, Cursor.NE_RESIZE_CURSOR,
		Cursor.W_RESIZE_CURSOR, 0, 0, 0, Cursor.E_RESIZE_CURSOR,
		Cursor.SW_RESIZE_CURSOR, 0, 0, 0, Cursor.SE_RESIZE_CURSOR,
		Cursor.SW_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR
	};

	public JRootPane rootPane;
	public JComponent titlePane;
	public Window window;
	/** The window's cursor from before the pointer entered it. */
	public Cursor savedCursor;

	private TitlePaneMouseHandler mouseHandler;
	private LayoutManager savedLayout;

	public static ComponentUI createUI(JComponent c) {
		return new RP6RootPaneUI();
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		rootPane = (JRootPane) c;
		if (rootPane.getWindowDecorationStyle() != JRootPane.NONE) {
			installDecorations();
		}
	}

	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);
		uninstallDecorations();
		rootPane = null;
	}

	public void propertyChange(PropertyChangeEvent e) {
		super.propertyChange(e);
		if ("windowDecorationStyle".equals(e.getPropertyName())) {
			uninstallDecorations();
			if (rootPane.getWindowDecorationStyle() != JRootPane.NONE) {
				installDecorations();
			}
		}
	}

	private void installDecorations() {
		LookAndFeel.installBorder(rootPane, rootPane.getWindowDecorationStyle() == JRootPane.FRAME
				? "RootPane.frameBorder" : "RootPane.plainDialogBorder");
		titlePane = new FrameTitlePane(rootPane);
		rootPane.getLayeredPane().add(titlePane, JLayeredPane.FRAME_CONTENT_LAYER);
		savedLayout = rootPane.getLayout();
		rootPane.setLayout(new RootPaneLayout());
		window = SwingUtilities.getWindowAncestor(rootPane);
		if (window != null) {
			mouseHandler = new TitlePaneMouseHandler(this, null);
			window.addMouseListener(mouseHandler);
			window.addMouseMotionListener(mouseHandler);
		}
		rootPane.revalidate();
		rootPane.repaint();
	}

	private void uninstallDecorations() {
		LookAndFeel.uninstallBorder(rootPane);
		if (window != null) {
			window.removeMouseListener(mouseHandler);
			window.removeMouseMotionListener(mouseHandler);
			window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		if (titlePane != null) {
			rootPane.getLayeredPane().remove(titlePane);
		}
		if (savedLayout != null) {
			rootPane.setLayout(savedLayout);
		}
		titlePane = null;
		window = null;
		mouseHandler = null;
		savedLayout = null;
	}
}
