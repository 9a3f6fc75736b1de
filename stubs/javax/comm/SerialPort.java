/*
 * Stand-in for javax.comm.SerialPort of the Java Communications API (Windows-only, not served by
 * any registry); only what SerialPortController calls. Hands the work on to an RXTX port
 * (gnu.io.SerialPort), whose API has the same shape.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SerialPort
{
    public static final int DATABITS_8 = gnu.io.SerialPort.DATABITS_8;
    public static final int STOPBITS_1 = gnu.io.SerialPort.STOPBITS_1;
    public static final int PARITY_NONE = gnu.io.SerialPort.PARITY_NONE;

    private final gnu.io.SerialPort port;
    private volatile SerialPortEventListener listener;
    private ExecutorService events;

    SerialPort(gnu.io.SerialPort port)
    {
        this.port = port;
    }

    public String getName()
    {
        return port.getName();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return port.getOutputStream();
    }

    /** RXTX's stream: with no receive timeout set, a read waits until a byte arrives. */
    public InputStream getInputStream() throws IOException
    {
        return port.getInputStream();
    }

    /**
     * The listener is called on a thread of this port, not on RXTX's event thread: RXTX's close
     * waits up to 3 s for its event thread, and SerialPortController closes the port in an event
     * when it changes the baud rate.
     */
    public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException
    {
        events = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "javax.comm events " + getName());
            thread.setDaemon(true);
            return thread;
        });
        this.listener = listener;
        port.addEventListener(event -> {
            SerialPortEvent e = new SerialPortEvent(event.getEventType());
            try
            {
                events.execute(() -> {
                    SerialPortEventListener l = this.listener;
                    if (l != null)
                        l.serialEvent(e);
                });
            }
            catch (RejectedExecutionException closed)
            {
            }
        });
    }

    public void removeEventListener()
    {
        stopEvents();
        port.removeEventListener();
    }

    private void stopEvents()
    {
        listener = null;
        if (events != null)
            events.shutdown();
    }

    public void notifyOnDataAvailable(boolean enable)
    {
        port.notifyOnDataAvailable(enable);
    }

    public void notifyOnFramingError(boolean enable)
    {
        port.notifyOnFramingError(enable);
    }

    public void notifyOnOverrunError(boolean enable)
    {
        port.notifyOnOverrunError(enable);
    }

    public void notifyOnParityError(boolean enable)
    {
        port.notifyOnParityError(enable);
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
        throws gnu.io.UnsupportedCommOperationException
    {
        port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
    }

    public int getBaudRate()
    {
        return port.getBaudRate();
    }

    public void setOutputBufferSize(int size)
    {
        port.setOutputBufferSize(size);
    }

    public void setInputBufferSize(int size)
    {
        port.setInputBufferSize(size);
    }

    public void setRTS(boolean level)
    {
        port.setRTS(level);
    }

    public boolean isDTR()
    {
        return port.isDTR();
    }

    public void close()
    {
        stopEvents();
        port.close();
    }
}
