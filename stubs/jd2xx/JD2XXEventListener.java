/*
 * Stand-in for the event listener of JD2XX (Java binding of the FTDI D2XX USB serial driver, not
 * served by any registry); only what UsbSerialPort calls. The stand-in JD2XX hands the work on to
 * RXTX.
 */
package jd2xx;

import java.util.EventListener;

public interface JD2XXEventListener extends EventListener
{
    void jd2xxEvent(JD2XXEvent event);
}
