/*
 * Stand-in for javax.comm.SerialPortEvent of the Java Communications API (Windows-only, not
 * served by any registry); only what SerialPortController calls. Carries an event of RXTX
 * (gnu.io), whose event types have the same meaning.
 */
package javax.comm;

public class SerialPortEvent
{
    public static final int DATA_AVAILABLE = gnu.io.SerialPortEvent.DATA_AVAILABLE;
    public static final int OUTPUT_BUFFER_EMPTY = gnu.io.SerialPortEvent.OUTPUT_BUFFER_EMPTY;
    public static final int CTS = gnu.io.SerialPortEvent.CTS;
    public static final int DSR = gnu.io.SerialPortEvent.DSR;
    public static final int RI = gnu.io.SerialPortEvent.RI;
    public static final int CD = gnu.io.SerialPortEvent.CD;
    public static final int OE = gnu.io.SerialPortEvent.OE;
    public static final int PE = gnu.io.SerialPortEvent.PE;
    public static final int FE = gnu.io.SerialPortEvent.FE;
    public static final int BI = gnu.io.SerialPortEvent.BI;

    private final int eventType;

    SerialPortEvent(int eventType)
    {
        this.eventType = eventType;
    }

    public int getEventType()
    {
        return eventType;
    }
}
