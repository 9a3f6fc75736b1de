/*
 * Stand-in for javax.comm.SerialPortEventListener of the Java Communications API (Windows-only,
 * not served by any registry); only what SerialPortController calls. The javax.comm stand-ins
 * hand the work on to RXTX (gnu.io).
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
{
    void serialEvent(SerialPortEvent event);
}
