package app.core;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The log console: every text goes to the log file buffer, into the Log tab's document (once Init
 * has set it) in its colour, and to the original stdout in console mode (verbose).
 */
public final class LogPanel2
{
    public Vector<LogPanel> listeners = new Vector<LogPanel>();
    public JTextPane textPane;
    public DefaultStyledDocument document;

    private SystemLogger logger;

    public LogPanel2(SystemLogger logger)
    {
        this.logger = logger;
    }

    public final synchronized void append(String s, Color color)
    {
        logger.buffer.append(s);

        if (logger.verbose)
        {
            SystemLogger.originalOut.print(s);
        }

        if (document != null)
        {
            SimpleAttributeSet attributes = new SimpleAttributeSet();
            StyleConstants.setForeground(attributes, color);
            try
            {
                document.insertString(document.getLength(), s, attributes);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            for (LogPanel panel : listeners)
            {
                panel.scrollToBottom();
            }
        }
    }
}
