/*
 * Stand-in for javax.comm.CommDriver of the Java Communications API (Windows-only, not served by
 * any registry); only what SerialPortController calls. The javax.comm stand-ins hand the work on
 * to RXTX (gnu.io).
 */
package javax.comm;

public interface CommDriver
{
    void initialize();
}
