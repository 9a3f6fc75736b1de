package app.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * This action listener deactivates the loader after a
 * specified timeout after a boot operation has been started.
 *
 */
final class TimeoutListener implements ActionListener
{
    private BootController owner;

    TimeoutListener(BootController owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e)
    {
        // Acts only while a boot is still active. The timer is stopped in every case, so each
        // start gives at most one timeout.
        if(owner.active)
        {
            // abort boot
            owner.abortBoot();

            // inform the user with a msg dialog
            BootLoaderGlobals.showErrorDialog(BootLoaderGlobals.messages.getString("boot.error.timeout"),
                                       BootLoaderGlobals.messages.getString("error.msgTitle"), 1);

            // update status
            for(HexUploadPanel current : (Vector<HexUploadPanel>) owner.listeners)
                current.setStatus("Timeout!\nTarget did not respond!");
        }

        // stop timer
        owner.timeoutTimer.stop();
    }
}
