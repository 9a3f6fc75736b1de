package app.core;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

/**
 * Maximizes a window.
 */
final class MaximizeAction extends AbstractAction {
	private FrameTitlePane titlePane;

	/**
	 *  Constructs a new instance.
	 */
	public MaximizeAction(FrameTitlePane titlePane) {
		// The label comes from the look-and-feel string for the window's locale.
		super(UIManager.getString( "MetalTitlePane.maximizeTitle", titlePane.getLocale() ));
		this.titlePane = titlePane;
	}

	/**
	 *  Performs the maximize action.
	 *
	 * @param  e  Ignored.
	 */
	public final void actionPerformed(ActionEvent e) {
		Frame frame = titlePane.getFrame();
		if (frame != null) {
			// Adds both maximize bits to the current state and keeps any other bits. Without a
			// frame, nothing happens.
			frame.setExtendedState( titlePane.state | Frame.MAXIMIZED_BOTH );
		}
	}
}
