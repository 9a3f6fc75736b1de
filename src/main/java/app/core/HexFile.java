package app.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The serial port the loader talks through. RxtxPort, SerialPortController and UsbSerialPort
 * implement it on their libraries; received characters go to every listener.
 */
public abstract class HexFile
{
    /**
     * Baud rates by index: index 7 is the board's normal 38400 baud, index 14 its high speed.
     */
    protected int[] baudRates = {300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 76800,
                                 115200, 230400, 250000, 460800, 500000};

    protected String portName;
    protected OutputStream outputStream;
    protected BufferedOutputStream bufferedOutput;
    protected InputStream inputStream;
    protected BufferedInputStream bufferedInput;
    protected boolean connected = false;
    protected Vector<Notifiable> listeners = new Vector<Notifiable>();

    public boolean isOpen()
    {
        return connected;
    }

    public String getPortName()
    {
        return portName;
    }

    public void addListener(Notifiable listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(Notifiable listener)
    {
        listeners.remove(listener);
    }

    public boolean isDtr()
    {
        return false;
    }

    public abstract void openPort(String portName, int baudRateIndex);

    public abstract void closePort();

    public abstract void writeString(String s);

    public abstract void writeByte(int b);

    public abstract void flushOutput();

    public abstract void setBaudRate(int baudRateIndex);

    public abstract void setRts(boolean isHigh);

    public abstract Vector listPorts();
}
