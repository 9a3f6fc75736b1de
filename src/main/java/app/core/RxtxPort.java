/*
 * Opens, configures, writes and reads a serial port through RXTX, logging each step and telling
 * listeners when it opens and closes. The write, flush, baud, RTS and DTR methods check isOpen
 * first and do nothing on a closed port. Single bytes go through bufferedOutput, which
 * flushOutput, setBaudRate and closePort flush, while writeString writes straight to the raw
 * stream. Listener lists are copied before each loop, so a listener may add or remove listeners
 * while being notified.
 */
package app.core;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The serial port on RXTX (gnu.io), the default on Linux. Received bytes are handed to every
 * listener's appendChar on RXTX's event thread.
 */
public final class RxtxPort extends HexFile implements SerialPortEventListener
{
    private SerialPort serialPort;

    @Override
    public final void openPort(String portName, int baudRateIndex)
    {
        BootLoaderGlobals.log.showLine("Trying to open port: " + portName);
        this.portName = portName;
        try
        {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
            // Waits up to 2000 ms for the port to become free; a missing or busy port throws and
            // lands in the catch below.
            serialPort = (SerialPort) portId.open("RP6Loader", 2000);
            // 8 data bits, 1 stop bit, no parity; index 7 gives 38400-8n1, and an index outside 0
            // to 14 throws and counts as a failed open.
            serialPort.setSerialPortParams(baudRates[baudRateIndex], SerialPort.DATABITS_8,
                                           SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            outputStream = serialPort.getOutputStream();
            bufferedOutput = new BufferedOutputStream(outputStream);
            inputStream = serialPort.getInputStream();
            bufferedInput = new BufferedInputStream(inputStream);
            // From here on, data-available events call serialEvent on RXTX's own thread.
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
            BootLoaderGlobals.log.showColored(portName + " open @" + baudRates[baudRateIndex] + "-8n1",
                                              Color.green);
            // Set before the listeners run so they can already write to the port.
            connected = true;
            for (Notifiable listener : new Vector<Notifiable>(listeners))
            {
                listener.onPortOpened();
            }
            // ensure reset is LOW on open
            setRts(false);
        }
        catch (Exception e)
        {
            // A port that opened but failed later in setup is closed again and dropped before the
            // error is logged and shown.
            if (serialPort != null)
            {
                serialPort.close();
            }
            serialPort = null;
            BootLoaderGlobals.log.logException(e, "Comport Open failed!");
            BootLoaderGlobals.showErrorDialog(BootLoaderGlobals.messages.getString("error.couldNotOpenPort2"),
                                              BootLoaderGlobals.messages.getString("error.msgTitle"), 9);
        }
    }

    @Override
    public final void setRts(boolean isHigh)
    {
        if (isOpen())
        {
            // With invertReset set the level is flipped on the way to the pin, so setRts(false)
            // then drives RTS high.
            serialPort.setRTS(BootLoaderGlobals.invertReset ? !isHigh : isHigh);
        }
    }

    @Override
    public final boolean isDtr()
    {
        return isOpen() ? serialPort.isDTR() : false;
    }

    @Override
    public final synchronized void setBaudRate(int baudRateIndex)
    {
        if (isOpen())
        {
            try
            {
                int actualBaudrate = serialPort.getBaudRate();
                // Reconfigures only when the rate differs; pending buffered bytes are flushed
                // first so they are handed to the port before the rate changes.
                if (actualBaudrate != baudRates[baudRateIndex])
                {
                    bufferedOutput.flush();
                    serialPort.setSerialPortParams(baudRates[baudRateIndex], SerialPort.DATABITS_8,
                                                   SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                    BootLoaderGlobals.log.showColored("Change baudrate of " + portName + " from " +
                        actualBaudrate + " to " + baudRates[baudRateIndex] + " OK!", Color.green);
                }
            }
            catch (Exception e)
            {
                BootLoaderGlobals.log.logException(e, "Comport change Baudrate failed!");
            }
        }
    }

    @Override
    public final synchronized void writeString(String s)
    {
        if (isOpen())
        {
            try
            {
                // Bypasses bufferedOutput, so bytes still held there from writeByte go out only at
                // a later flush, after this string; getBytes uses the platform default charset. A
                // failed write closes the port.
                outputStream.write(s.getBytes());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                closePort();
            }
        }
    }

    @Override
    public final synchronized void writeByte(int b)
    {
        if (isOpen())
        {
            try
            {
                // Bytes collect here until flushOutput, setBaudRate, closePort or a full buffer
                // sends them.
                bufferedOutput.write(b);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                closePort();
            }
        }
    }

    @Override
    public final synchronized void flushOutput()
    {
        if (isOpen())
        {
            try
            {
                bufferedOutput.flush();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void closePort()
    {
        BootLoaderGlobals.log.showColored("Comport: Try to close...", Color.yellow);
        if (isOpen())
        {
            flushOutput();
            // Cleared after the final flush, which needs isOpen, and before closing, so later
            // write calls do nothing.
            connected = false;
            try
            {
                serialPort.removeEventListener();
                serialPort.close();
            }
            catch (Exception e)
            {
                BootLoaderGlobals.log.logException(e, "Comport: Closing failed!");
            }
            serialPort = null;
            // Listeners are told of the close even if closing threw.
            for (Notifiable listener : new Vector<Notifiable>(listeners))
            {
                listener.onPortClosed();
            }
            BootLoaderGlobals.log.showColored("Comport: Closed!", Color.green);
        }
    }

    public final void serialEvent(SerialPortEvent event)
    {
        // Only data-available events are handled; the loop reads every byte already buffered and
        // hands each, as a char from 0 to 255, to all listeners in arrival order.
        if (event.getEventType() != SerialPortEvent.DATA_AVAILABLE)
        {
            return;
        }
        try
        {
            while (bufferedInput.available() > 0)
            {
                int b = bufferedInput.read();
                for (Notifiable listener : new Vector<Notifiable>(listeners))
                {
                    listener.appendChar((char) b);
                }
            }
        }
        catch (Exception e)
        {
            BootLoaderGlobals.log.logException(e, "### Comport read error!");
        }
    }

    @Override
    public final Vector listPorts()
    {
        // Only serial ports are listed; parallel and other port types RXTX reports are skipped.
        Vector names = new Vector();
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        while (ports.hasMoreElements())
        {
            CommPortIdentifier identifier = (CommPortIdentifier) ports.nextElement();
            if (identifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
                names.add(identifier.getName());
            }
        }
        return names;
    }
}
