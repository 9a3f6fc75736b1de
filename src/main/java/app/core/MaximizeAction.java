package app.core;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

/**
 * Maximizes a window.
 */
final class MaximizeAction extends AbstractAction {
	private FrameTitlePane window;

	/**
	 *  Constructs a new instance.
	 */
	public MaximizeAction(FrameTitlePane window) {
		// The label comes from the look-and-feel string for the window's locale.
		super(UIManager.getString( "MetalTitlePane.maximizeTitle", window.getLocale() ));
		this.window = window;
	}

	/**
	 *  Performs the maximize action.
	 *
	 * @param  e  Ignored.
	 */
	public final void actionPerformed(ActionEvent e) {
		Frame frame = window.getFrame();
		if (frame != null) {
			// Adds both maximize bits to the current state and keeps any other bits. Without a
			// frame, nothing happens.
			frame.setExtendedState( window.state | Frame.MAXIMIZED_BOTH );
		}
	}
}
