/*
 * Timer action that copies the panel's buffered log text to the terminal panel in light gray, then
 * starts a fresh buffer and stops the refresh timer, with busy set while it runs.
 */
package app.core;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FlushLogAction implements ActionListener
{

    private HexUploadPanel target;

    FlushLogAction(HexUploadPanel target) {
        this.target = target;
    }

    public final void actionPerformed(ActionEvent e) {
        target.busy = true;
        BootLoaderGlobals.terminalPanel.printText(target.logBuffer.toString(), Color.lightGray);
        target.logBuffer = new StringBuffer();
        target.refreshTimer.stop();
        target.busy = false;
    }
}
