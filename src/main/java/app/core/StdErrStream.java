package app.core;

import java.io.OutputStream;

/**
 * Replaces System.err: the text goes to the log file buffer and, line by line, into the exception
 * log window, which its refresh thread then raises.
 */
public final class StdErrStream extends OutputStream
{
    private SystemLogger logger;
    private StringBuffer line = new StringBuffer();

    public StdErrStream(SystemLogger logger)
    {
        this.logger = logger;
    }

    public synchronized void write(int b)
    {
        char c = (char) (b & 0xFF);
        logger.buffer.append(c);
        if (c == '\n')
        {
            logger.fileLog.logWindow.log(line.toString());
            logger.fileLog.logWindow.needsRefocus = true;
            line = new StringBuffer();
        }
        else if (c != '\r')
        {
            line.append(c);
        }
    }
}
