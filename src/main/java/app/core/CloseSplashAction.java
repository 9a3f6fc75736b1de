/*
 * Hides the shared splash window, clears its always-on-top flag and stops the hide timer so it
 * won't fire again.
 */
package app.core;

import de.melrotec.rp6loader.Init;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class CloseSplashAction implements ActionListener {
    public final void actionPerformed(ActionEvent e) {
        Init.splashWindow.setVisible(false);
        Init.splashWindow.setAlwaysOnTop(false);
        Init.hideTimer.stop();
    }
}
