package app.core;

import java.io.OutputStream;

/**
 * The logger's own "log" stream: everything goes to the log file buffer.
 */
public class LogOutputStream extends OutputStream
{
    private SystemLogger logger;

    public LogOutputStream(SystemLogger logger)
    {
        this.logger = logger;
    }

    public void write(int b)
    {
        logger.buffer.append((char) (b & 0xFF));
    }
}
