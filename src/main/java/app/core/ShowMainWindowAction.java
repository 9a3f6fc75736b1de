/*
 * Shows the main frame and raises it once by toggling always-on-top, pins the splash window above
 * it, starts the hide timer and stops the splash timer.
 */
package app.core;

import static app.core.BootLoaderGlobals.parentFrame;

import de.melrotec.rp6loader.Init;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ShowMainWindowAction implements ActionListener {
    public final void actionPerformed(ActionEvent e) {
        Init.splashWindow.setAlwaysOnTop(true);
        Init.hideTimer.start();

        parentFrame.setVisible(true);
        parentFrame.setAlwaysOnTop(true);
        parentFrame.setAlwaysOnTop(false);

        Init.splashTimer.stop();
    }
}
