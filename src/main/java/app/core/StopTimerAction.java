/*
 * Updates the owning TerminalPanel's layout and then stops that panel's timer, so one firing does
 * the work only once.
 */
package app.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StopTimerAction implements ActionListener {
	private TerminalPanel owner;

    StopTimerAction(TerminalPanel r) {
        this.owner = r;
    }

    public final void actionPerformed(ActionEvent e) {
        this.owner.updateLayout();
        this.owner.timer.stop();
    }
}
