package app.core;

import com.sun.comm.Win32Driver;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.comm.CommDriver;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/**
 * SerialPortController works as interface between javax.comm and hexloader. It loads
 * the Win32 comm driver and is intended to do all port-specific routines, also
 * for other hexloader sub modules.
 * 
 */
public final class SerialPortController extends HexFile implements SerialPortEventListener
{
    /**
     * After openPort returns, this holds the last identifier the enumeration visited. That is not
     * necessarily the one that was opened.
     */
    private CommPortIdentifier  portId;
    private SerialPort          serialPort;
    private Enumeration         portEnumeration;


    /**
     * Creates a new Instance of SerialPortController.<br>
     * It initializes the Win32 comm driver.
     */
    public SerialPortController() {
        // A driver that fails to initialize is only logged. Construction still completes.
        try {
            // bypass current security manager
            System.setSecurityManager(null);
            // Initialize the Win32 comm driver
            CommDriver cd = (CommDriver) Win32Driver.class.newInstance();
            cd.initialize();
        }
        catch (Exception e) {
            BootLoaderGlobals.log.logException(e, "Init CommDriver failed!");
        }
    }

    /**
     * Opens a comport.
     * portName as String must be exactly the name of the available port,
     * (like 'COM2') and is case sensitive.
     * 
     * @param portName
     * @param baudRateIndex index into baudRates[]
     */
    @Override
    public final void openPort(String portName, int baudRateIndex) {
        // Only a serial port whose name equals portName exactly is opened. Parallel and other port
        // types are skipped. The loop keeps going after a match.
        BootLoaderGlobals.log.showLine("Trying to open port: " + portName);
        // Stored before the lookup so that setBaudRate can reopen the same port by name.
        this.portName = portName;
        // iterate comports:
        portEnumeration = CommPortIdentifier.getPortIdentifiers();
        try {
            while (portEnumeration.hasMoreElements()) {
                portId = (CommPortIdentifier) portEnumeration.nextElement();
                // comports can also be e.g. parallel ports!
                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    if (portId.getName().equals(portName)) {
                        // The string argument is the owner name. The port has 2000 ms to become
                        // free before open throws, which ends up in the catch below.
                        serialPort = (SerialPort) portId.open("RP6Loader", 2000);
                        // Objects used in serial connection:
                        outputStream = serialPort.getOutputStream();
                        // writeString goes to the raw outputStream, while writeByte goes through
                        // this buffer. Bytes from writeByte leave only on flushOutput or when the
                        // buffer fills.
                        bufferedOutput = new BufferedOutputStream(outputStream);
                        inputStream = serialPort.getInputStream();
                        bufferedInput = new BufferedInputStream(inputStream);
                        // From here on, data and error events arrive in serialEvent on the
                        // driver's thread.
                        serialPort.addEventListener(this);
                        serialPort.notifyOnDataAvailable(true);
                        serialPort.notifyOnFramingError(true);
                        serialPort.notifyOnOverrunError(true);
                        serialPort.notifyOnParityError(true);
                        // baudRateIndex must be a valid index into baudRates[]. An out-of-range
                        // index is caught below and shown as dialog 9.
                        serialPort.setSerialPortParams(baudRates[baudRateIndex],
                                                       SerialPort.DATABITS_8,
                                                       SerialPort.STOPBITS_1,
                                                       SerialPort.PARITY_NONE);
                        // set buf lengths:
                        serialPort.setOutputBufferSize(128);
                        serialPort.setInputBufferSize(128);
                        BootLoaderGlobals.log.showColored(portId.getName() + " open @" + baudRates[baudRateIndex]
                                + "-8n1", Color.green);
                        // Set before the listeners run, so they are called with the port already
                        // marked connected.
                        connected = true;
                        // here inform listeners comport is opened now:
                        Iterator<Notifiable> i = listeners.iterator();
                        Notifiable current = null;
                        while (i.hasNext()) {
                            current = i.next();
                            current.onPortOpened();
                        }
                        // ensure reset is LOW on open
                        setRts(false);
                    }
                }
            }
            // A null serialPort here means no serial port with that name was found. Other failures
            // land in the catch below.
            if (serialPort == null) {
                BootLoaderGlobals.log.showColored("Comport Open failed!", Color.red);
                BootLoaderGlobals.showErrorDialog(BootLoaderGlobals.messages.getString("error.couldNotOpenPort"),
                                                  BootLoaderGlobals.messages.getString("error.msgTitle"),
                                                  8);
            }
        }
        catch (Exception e) {
            if (serialPort != null) {
                serialPort.removeEventListener();
                serialPort.close();
                serialPort = null;
            }
            BootLoaderGlobals.showErrorDialog(BootLoaderGlobals.messages.getString("error.couldNotOpenPort2"),
                                              BootLoaderGlobals.messages.getString("error.msgTitle"),
                                              9);
            BootLoaderGlobals.log.logException(e, "Comport Open failed!");
        }
    }
    
    /**
     * Drives RTS pin of serial connection high or low, depending on <i>isHigh</i>.<br>
     * If application config "InvertReset" is set to true, behaviour is inverted by.
     * 
     * @param isHigh
     */
    @Override
    public final void setRts(boolean isHigh) {
        // With invertReset set, the level is flipped. For example, setRts(false) then drives RTS
        // high. A closed port is left untouched.
        if (isOpen()) {
            this.serialPort.setRTS(BootLoaderGlobals.invertReset ? !isHigh :  isHigh);
        }
    }
    
    /**
     * Returns whether DTR pin of serial connection is high.
     * 
     * @return isHigh
     */
    @Override
    public final boolean isDtr() {
        // A closed port always reports false.
        return isOpen() ? this.serialPort.isDTR() : false;
    }

    /**
     * If the current baudrate differs from the one with the index <i>baudRateIndex</i> in baudRates[],
     * the port is closed and reopened with that baudrate.
     * 
     * @param baudRateIndex
     */
    @Override
    public final void setBaudRate(int baudRateIndex) {
        // Does nothing while the port is closed. If the rate already matches, it is only logged
        // and the port stays open.
        if (isOpen()) {
            try {
                int actualBaudrate = serialPort.getBaudRate();
                if (actualBaudrate != baudRates[baudRateIndex]) {
                    BootLoaderGlobals.log.showLine("Close Port:" + portName);
                    // Closes the SerialPort directly rather than through closePort, so onPortClosed
                    // is not sent. openPort then replaces the streams, sends onPortOpened again and
                    // sets connected only if the reopen succeeds.
                    serialPort.close();
                    serialPort = null;
                    connected = false;
                    BootLoaderGlobals.log.showLine("END - reopen:" + portName);
                    openPort(portName, baudRateIndex);
                    BootLoaderGlobals.log.showLine("END");
                    BootLoaderGlobals.log.showColored("Change baudrate of " + serialPort.getName() + " from "
                            + actualBaudrate + " to " + baudRates[baudRateIndex] + " OK!", Color.green);
                }
                else {
                    BootLoaderGlobals.log.showLine("Baudrate is set to: " + actualBaudrate);
                }
            }
            catch (Exception e) {
                BootLoaderGlobals.log.logException(e, "Comport change Baudrate failed!");
            }
        }
    }

    /**
     * Writes a String to comport.<br>
     * Writes directly to the unbuffered output stream.
     * 
     * @param writeBuffer
     */
    @Override
    public synchronized final void writeString(String writeBuffer) {
        if (isOpen()) {
            System.out.println("| WRITE_s: " + (writeBuffer == null || writeBuffer.length() == 0 ? -1
                    : (int) writeBuffer.charAt(0)) + " --> " + writeBuffer);
            try {
                if (outputStream == null || writeBuffer == null) {
                    return;
                }
                // getBytes() uses the platform default charset, so non-ASCII characters may become
                // several bytes.
                outputStream.write(writeBuffer.getBytes());
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any write failure closes the port and notifies listeners through closePort.
                closePort();
            }
        }
    }

    /**
     * Writes a character (byte) to comport.
     * 
     * @param c
     */
    @Override
    public synchronized final void writeByte(int c) {
        if (isOpen()) {
            System.out.println("| WRITE_c: " + Integer.toHexString(c) + " --> " + (int) c);
            try {
                if (bufferedOutput == null) {
                    return;
                }
                // Only buffered. Nothing is sent until flushOutput runs or the buffer fills.
                bufferedOutput.write(c);
            }
            catch (Exception e) {
                e.printStackTrace();
                closePort();
            }
        }
    }

    /**
     * Flushes the outputstream.
     */
    @Override
    public final synchronized void flushOutput() {
        if (isOpen()) {
            try {
                if (bufferedOutput == null) {
                    return;
                }
                bufferedOutput.flush();
            }
            catch (Exception e) {
                // Unlike the write methods, a failed flush only prints the trace and leaves the
                // port open.
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes current open comport. (closes all streams too)
     */
    @Override
    public final void closePort() {
        BootLoaderGlobals.log.showColored("Comport: Try to close...", Color.yellow);
        if (serialPort != null) {
            try {
                if (isOpen()) {
                    // Flushes while the port still counts as open, because flushOutput does
                    // nothing otherwise. Only after that is connected cleared.
                    flushOutput();
                    connected = false;
                    bufferedOutput.close();
                    bufferedInput.close();
                    // The listener is removed before close so that no serialEvent arrives for the
                    // closed port.
                    serialPort.removeEventListener();
                    serialPort.close();
                    Iterator<Notifiable> i = listeners.iterator();
                    Notifiable current = null;
                    while (i.hasNext()) {
                        current = i.next();
                        current.onPortClosed();
                    }
                    // Nulled last, so a repeated closePort is a no-op. An exception part-way
                    // through leaves serialPort set.
                    serialPort = null;
                    BootLoaderGlobals.log.showColored("Comport: Closed!", Color.green);
                }
            }
            catch (Exception e) {
                BootLoaderGlobals.log.logException(e, "Comport: Closing failed!");
            }
        }
    }

    /**
     * Listens for serial events, such as data-received.<br>
     * Received characters are passed to the registered listeners.<br>
     * <br>
     * {@inheritDoc}
     */
    public synchronized final void serialEvent(SerialPortEvent serialPortEvent) {
        switch (serialPortEvent.getEventType()) {
        case SerialPortEvent.BI:
            System.out.println("<BI>");
        case SerialPortEvent.OE:
            System.out.println("<OE>");
        case SerialPortEvent.FE:
            System.out.println("<FE>");
        case SerialPortEvent.PE:
            System.out.println("<PE>");
        case SerialPortEvent.CD:
            System.out.println("<CD>");
        case SerialPortEvent.CTS:
            System.out.println("<CTS>");
        case SerialPortEvent.DSR:
            System.out.println("<DSR>");
        case SerialPortEvent.RI:
            System.out.println("<RI>");
            break;
        case SerialPortEvent.DATA_AVAILABLE:
            // Reads the bytes already received, without waiting for more. Each byte is passed to
            // every listener as a char, in arrival order.
            int wereRead = 0;
            while (wereRead != -1) {
                try {
                    wereRead = bufferedInput.available() > 0 ? bufferedInput.read() : -1;
                    System.out.println("rd:" + wereRead);
                    if (wereRead != -1) {
                        Iterator<Notifiable> i = new Vector<Notifiable>(listeners).iterator();
                        Notifiable current = null;
                        while (i.hasNext()) {
                            current = i.next();
                            current.appendChar((char) wereRead);
                        }

                    }
                }
                catch (IOException e) {
                    // A read IOException is treated as losing the target. The log is flushed and
                    // the application exits.
                    BootLoaderGlobals.showErrorDialog(BootLoaderGlobals.messages.getString("boot.error.comPortRead"),
                                                      BootLoaderGlobals.messages.getString("error.msgTitle"),
                                                      10);
                    BootLoaderGlobals.log.logErrorToStream(e, "### Comport read error! Disconnected from target!");
                    BootLoaderGlobals.log.flushToFile();
                    // DO not write to port any more, exit application!
                    System.exit(0);
                }
                catch (Exception e) {
                    // Other exceptions are only logged, and the loop continues.
                    BootLoaderGlobals.log.logException(e, "### Comport read error!");
                    BootLoaderGlobals.log.flushToFile();
                }
            }
            break;
        case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
            System.out.println("RS232_BUFF_EMPTY");
            break;
        default:
            System.out.println("RS232_ERROR: " + serialPortEvent.getEventType());
        }
    }

    /**
     * Returns a list of available comports.
     * 
     * @return Vector with comport name as String.
     */
    @Override
    public final Vector listPorts() {
        // Returns only the names of serial ports, and an empty Vector if there are none. This also
        // overwrites the portEnumeration field shared with openPort.
        Vector returns = new Vector();
        portEnumeration = CommPortIdentifier.getPortIdentifiers();
        if (portEnumeration != null) {
            while (portEnumeration.hasMoreElements()) {
                CommPortIdentifier identifier = (CommPortIdentifier) portEnumeration.nextElement();
                // comports can also be e.g. parallel ports!
                if (identifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    returns.add(identifier.getName());
                }
            }
            return returns;
        }
        else {
            return returns;
        }
    }
}
