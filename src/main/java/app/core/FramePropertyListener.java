package app.core;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps a FrameTitlePane in step with its frame's properties. A resizable or state change re-syncs
 * the state, a title change repaints, and an orientation change relayouts.
 */
final class FramePropertyListener implements PropertyChangeListener {
    private FrameTitlePane frame;

    public final void propertyChange(PropertyChangeEvent pce) {
        String prop = pce.getPropertyName();
        if ("resizable".equals(prop) || "state".equals(prop)) {
            Frame frame2;
            if ((frame2 = this.frame.getFrame()) != null) {
                // Pushes the frame's current extended state into the managed frame.
                this.frame.setFrameState(frame2.getExtendedState(), true);
            }

            if ("resizable".equals(prop)) {
                this.frame.getRootPane().repaint();
            }
        } else if ("title".equals(prop)) {
            this.frame.repaint();
        } else if ("componentOrientation".equals(prop)) {
            this.frame.revalidate();
            this.frame.repaint();
        }

    }

    private FramePropertyListener(FrameTitlePane frame) {
        this.frame = frame;
    }

    /**
     * The second argument is ignored; only the managed frame is kept.
     */
    FramePropertyListener(FrameTitlePane managedFrame, FramePropertyListener frame2) {
        this(managedFrame);
    }
}
