/*
 * Stand-in for javax.comm.CommPortIdentifier of the Java Communications API (Windows-only, not
 * served by any registry); only what SerialPortController calls. Hands the work on to RXTX's
 * gnu.io.CommPortIdentifier, whose API has the same shape.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier
{
    public static final int PORT_SERIAL = gnu.io.CommPortIdentifier.PORT_SERIAL;

    private final gnu.io.CommPortIdentifier id;

    private CommPortIdentifier(gnu.io.CommPortIdentifier id)
    {
        this.id = id;
    }

    /** The ports RXTX lists. */
    public static Enumeration<CommPortIdentifier> getPortIdentifiers()
    {
        Vector<CommPortIdentifier> ids = new Vector<CommPortIdentifier>();
        Enumeration<?> e = gnu.io.CommPortIdentifier.getPortIdentifiers();
        while (e.hasMoreElements())
            ids.add(new CommPortIdentifier((gnu.io.CommPortIdentifier) e.nextElement()));
        return ids.elements();
    }

    public String getName()
    {
        return id.getName();
    }

    public int getPortType()
    {
        return id.getPortType();
    }

    /** Opens the port for owner, waiting up to timeout ms for it to be free. */
    public SerialPort open(String owner, int timeout) throws gnu.io.PortInUseException
    {
        return new SerialPort((gnu.io.SerialPort) id.open(owner, timeout));
    }
}
