package app.core;

import javax.swing.JTextPane;

/**
 * The text pane of the exception log window (ExceptionDialog); its lines are not wrapped.
 */
public final class LogTextPane extends JTextPane
{
    public final boolean getScrollableTracksViewportWidth()
    {
        return false;
    }
}
