/*
 * Stand-in for the Win32 driver of the Java Communications API (Windows-only, not served by any
 * registry). The javax.comm stand-ins hand the work on to RXTX (gnu.io), so there is nothing to
 * load here.
 */
package com.sun.comm;

import javax.comm.CommDriver;

public class Win32Driver implements CommDriver
{
    public void initialize()
    {
    }
}
