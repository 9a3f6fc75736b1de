package app.core;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps a FrameTitlePane in step with its frame's properties. A resizable or state change re-syncs
 * the state, a title change repaints, and an orientation change relayouts.
 */
final class FramePropertyListener implements PropertyChangeListener {
    private FrameTitlePane titlePane;

    public final void propertyChange(PropertyChangeEvent pce) {
        String prop = pce.getPropertyName();
        if ("resizable".equals(prop) || "state".equals(prop)) {
            Frame frame = this.titlePane.getFrame();
            if (frame != null) {
                // Pushes the frame's current extended state into the title pane.
                this.titlePane.setFrameState(frame.getExtendedState(), true);
            }

            if ("resizable".equals(prop)) {
                this.titlePane.getRootPane().repaint();
            }
        } else if ("title".equals(prop)) {
            this.titlePane.repaint();
        } else if ("componentOrientation".equals(prop)) {
            this.titlePane.revalidate();
            this.titlePane.repaint();
        }

    }

    private FramePropertyListener(FrameTitlePane titlePane) {
        this.titlePane = titlePane;
    }

    /**
     * The second argument is ignored; only the title pane is kept.
     */
    FramePropertyListener(FrameTitlePane titlePane, FramePropertyListener unused) {
        this(titlePane);
    }
}
