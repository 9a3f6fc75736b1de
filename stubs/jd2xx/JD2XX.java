/*
 * Stand-in for JD2XX, the Java binding of the FTDI D2XX USB serial driver (a Windows driver that
 * no registry serves). Only the members UsbSerialPort calls. It hands the real work on to RXTX
 * (gnu.io): every serial port RXTX lists is one device, in RXTX's order.
 */
package jd2xx;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class JD2XX
{
    /** What getDeviceInfo() tells of the open device. */
    public static class DeviceInfo
    {
        public String device;
        public String description;
        public int id;
        public String serialNumber;
    }

    private List<String> names = new ArrayList<String>();
    private volatile SerialPort port;
    private volatile JD2XXEventListener listener;
    private volatile int eventMask;
    private Thread events;
    private final Object wakeUp = new Object();
    private DeviceInfo info;

    /** Description of each device: its RXTX port name without "/dev/", e.g. "ttyUSB0". */
    public Object[] listDevicesByDescription()
    {
        names = new ArrayList<String>();
        Enumeration<?> ids = CommPortIdentifier.getPortIdentifiers();
        while (ids.hasMoreElements())
        {
            CommPortIdentifier id = (CommPortIdentifier) ids.nextElement();
            if (id.getPortType() == CommPortIdentifier.PORT_SERIAL)
                names.add(id.getName());
        }
        Object[] descriptions = names.toArray();
        for (int i = 0; i < descriptions.length; i++)
            descriptions[i] = describe(names.get(i));
        return descriptions;
    }

    private static String describe(String portName)
    {
        return portName.replaceFirst("^/dev/", "");
    }

    /** Serial number of each device (same order as the descriptions): its full RXTX port name. */
    public Object[] listDevicesBySerialNumber()
    {
        return names.toArray();
    }

    public void open(int index) throws IOException
    {
        if (index < 0 || index >= names.size())
            listDevicesByDescription();
        if (index < 0 || index >= names.size())
            throw new IOException("No device " + index);
        try
        {
            port = (SerialPort) CommPortIdentifier.getPortIdentifier(names.get(index)).open("JD2XX", 2000);
        }
        catch (Exception e)
        {
            throw new IOException("Cannot open device " + index + " (" + names.get(index) + ")", e);
        }
        info = new DeviceInfo();
        info.device = names.get(index);
        info.description = describe(names.get(index));
        info.id = index;
        info.serialNumber = names.get(index);
    }

    private SerialPort port() throws IOException
    {
        SerialPort p = port;
        if (p == null)
            throw new IOException("Device not open");
        return p;
    }

    public DeviceInfo getDeviceInfo() throws IOException
    {
        port();
        return info;
    }

    public void setBaudRate(int baudRate) throws IOException
    {
        SerialPort p = port();
        setParams(p, baudRate, p.getDataBits(), p.getStopBits(), p.getParity());
    }

    /** stopBits 0 is one stop bit (else two); parity 0 is none. */
    public void setDataCharacteristics(int dataBits, int stopBits, int parity) throws IOException
    {
        SerialPort p = port();
        setParams(p, p.getBaudRate(), dataBits,
                  stopBits == 0 ? SerialPort.STOPBITS_1 : SerialPort.STOPBITS_2, parity);
    }

    private static void setParams(SerialPort p, int baud, int bits, int stop, int parity) throws IOException
    {
        try
        {
            p.setSerialPortParams(baud, bits, stop, parity);
        }
        catch (Exception e)
        {
            throw new IOException("Cannot set " + baud + " baud", e);
        }
    }

    /** Only mode 0, no flow control. */
    public void setFlowControl(int mode, int xon, int xoff) throws IOException
    {
        if (mode != 0)
            throw new IOException("Flow control " + mode + " not supported here");
        try
        {
            port().setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        }
        catch (gnu.io.UnsupportedCommOperationException e)
        {
            throw new IOException(e);
        }
    }

    /** The read timeout in ms; writes are not timed here. */
    public void setTimeouts(int readTimeout, int writeTimeout) throws IOException
    {
        try
        {
            port().enableReceiveTimeout(readTimeout);
        }
        catch (gnu.io.UnsupportedCommOperationException e)
        {
            throw new IOException(e);
        }
    }

    public void setRts() throws IOException
    {
        port().setRTS(true);
    }

    public void clrRts() throws IOException
    {
        port().setRTS(false);
    }

    public int write(byte[] bytes) throws IOException
    {
        port().getOutputStream().write(bytes);
        return bytes.length;
    }

    /** Bytes waiting to be read. A closed device has none (an event may still be on its way). */
    public int getQueueStatus() throws IOException
    {
        SerialPort p = port;
        return p == null ? 0 : p.getInputStream().available();
    }

    /** Up to count bytes; fewer when the read timeout ends the wait. */
    public byte[] read(int count) throws IOException
    {
        byte[] bytes = new byte[count];
        int got = 0;
        while (got < count)
        {
            int n = port().getInputStream().read(bytes, got, count - got);
            if (n <= 0)
                break;
            got += n;
        }
        return got == count ? bytes : java.util.Arrays.copyOf(bytes, got);
    }

    public void addEventListener(JD2XXEventListener listener)
    {
        this.listener = listener;
    }

    /**
     * Bit 1 of mask: tell the listener when bytes are received. The listener is called on a
     * thread of this device, woken by RXTX's data events, not on RXTX's event thread: RXTX's close
     * waits up to 3 s for that thread, which may be waiting for UsbSerialPort's lock held by close.
     */
    public void notifyOnEvent(int mask, boolean enable) throws IOException
    {
        SerialPort p = port();
        eventMask = enable ? eventMask | mask : eventMask & ~mask;
        if ((eventMask & 1) == 0 || events != null)
            return;
        try
        {
            p.addEventListener(event -> { synchronized (wakeUp) { wakeUp.notifyAll(); } });
        }
        catch (java.util.TooManyListenersException e)
        {
            throw new IOException(e);
        }
        p.notifyOnDataAvailable(true);
        events = new Thread(this::dispatchEvents, "JD2XX events " + info.device);
        events.setDaemon(true);
        events.start();
    }

    private void dispatchEvents()
    {
        try
        {
            while (port != null)
            {
                JD2XXEventListener l = listener;
                if ((eventMask & 1) != 0 && l != null && getQueueStatus() > 0)
                    l.jd2xxEvent(new JD2XXEvent(1));
                else
                    synchronized (wakeUp) { wakeUp.wait(20); }
            }
        }
        catch (Exception e)
        {
            // the device was closed under us: no more events
        }
    }

    public void close() throws IOException
    {
        SerialPort p = port;
        port = null;
        if (p != null)
            p.close();
    }
}
