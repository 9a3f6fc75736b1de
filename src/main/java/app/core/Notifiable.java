package app.core;

/**
 * Listener of a serial port (HexFile): told of every received character and of the port being
 * opened or closed.
 */
public interface Notifiable
{
    public void appendChar(char c);

    public void onPortOpened();

    public void onPortClosed();
}
