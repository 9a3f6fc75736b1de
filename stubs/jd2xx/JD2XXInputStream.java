/*
 * Stand-in for the input stream of JD2XX (Java binding of the FTDI D2XX USB serial driver, not
 * served by any registry); only what UsbSerialPort calls: it reads through the device's events,
 * so the stream is only made and closed. The stand-in JD2XX hands the work on to RXTX.
 */
package jd2xx;

import java.io.IOException;

public class JD2XXInputStream
{
    public JD2XXInputStream(JD2XX device)
    {
    }

    /** Leaves the device open: UsbSerialPort closes it itself. */
    public void close() throws IOException
    {
    }
}
