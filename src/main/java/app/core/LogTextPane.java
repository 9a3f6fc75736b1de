package app.core;

import javax.swing.JTextPane;

/**
 * The text pane of the exception log window (ExceptionDialog).
 */
public final class LogTextPane extends JTextPane
{
}
