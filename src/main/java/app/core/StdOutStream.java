package app.core;

/**
 * Replaces System.out: like the log stream, the text goes to the log file buffer.
 */
public final class StdOutStream extends LogOutputStream
{
    public StdOutStream(SystemLogger logger)
    {
        super(logger);
    }
}
