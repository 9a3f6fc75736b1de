/*
 * Stand-in for the event of JD2XX (Java binding of the FTDI D2XX USB serial driver, not served by
 * any registry); only what UsbSerialPort calls. The stand-in JD2XX hands the work on to RXTX.
 */
package jd2xx;

public class JD2XXEvent
{
    private final int eventType;

    public JD2XXEvent(int eventType)
    {
        this.eventType = eventType;
    }

    /** Bit 1: bytes received. */
    public int getEventType()
    {
        return eventType;
    }
}
