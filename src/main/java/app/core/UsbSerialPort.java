package app.core;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

import jd2xx.JD2XX;
import jd2xx.JD2XXEvent;
import jd2xx.JD2XXEventListener;
import jd2xx.JD2XXInputStream;

/**
 * Reads arrive through the jd2xxEvent() callback. writeString() sends at once, while writeByte()
 * only queues bytes until flushOutput().
 */
public final class UsbSerialPort
extends HexFile
implements JD2XXEventListener
{
    private JD2XX device;
    private JD2XXInputStream inputStream;
    private Vector writeBuffer;
    private int baudIndex = 0;

    /**
     * If JD2XX cannot start, device stays null and listPorts() ends in its error dialog until
     * openPort() creates a new device.
     */
    public UsbSerialPort()
    {
        try
        {
            //start JD2XX
            device = new JD2XX();
            device.addEventListener( this );
        }
        catch( Exception e )
        {
            BootLoaderGlobals.log.logException( e, "JD2XX INIT EXCEPTION" );
        }
    }
    
    @Override
    public final void openPort( String portName, int baudrateIndex )
    {
        BootLoaderGlobals.log.showLine( "Trying to open port: " +  portName );

        if( isOpen() == true )
        {
            BootLoaderGlobals.log.showLine( "Error, a port is already open... closing it!" );
            closePort();

            // Waits 100 ms after closing before a new device is created; an interrupt only prints
            // the trace.
            try{ Thread.sleep( 100 ); } catch( Exception e ){ e.printStackTrace(); }
        }

        if( isOpen() == false )
        {
            try
            {
                //start JD2XX
                device = new JD2XX();
                device.addEventListener( this );

                //get port list
                Vector names = listPorts();

                //try to open the port by enumerating names
                for( int i = 0; i< names.size(); i++ )
                {
                    //if the currently iterated name matches the desired portname, open it!
                    if( ( ( String )names.elementAt( i ) ).equals( portName ) )
                    {
                        //store it in the local class object
                        this.portName = portName;

                        device.open( Integer.parseInt( portName.substring( 3, portName.indexOf( ' ' ) ) ) );
                        baudIndex = baudrateIndex;

                        //configure serial port device: 8 data bits, 1 stop bit, no parity, no flow control
                        device.setBaudRate( baudRates[baudrateIndex] );
                        device.setDataCharacteristics( 8, 0, 0 );
                        device.setFlowControl( 0, 0, 0 );
                        device.setTimeouts( 1000, 1000 );
                        inputStream = new JD2XXInputStream( device );
                        // connected is set before listeners get onPortOpened().
                        connected = true;

                        //notify listeners about new port
                        for( Notifiable m: listeners ){m.onPortOpened();}

                        //tell JD2XX to only notify on RX
                        device.notifyOnEvent( 1, true );

                        // The byte queue exists only once a port has been opened, which is why
                        // flushOutput() checks for null.
                        writeBuffer = new Vector();

                        //output status to log panel 1
                        BootLoaderGlobals.log.showColored( portName +" open @" + baudRates[baudrateIndex] + "baud", Color.green );

                        //show user some infos in log file
                        BootLoaderGlobals.log.appendMessage( "Device info:  --> Dev: " + device.getDeviceInfo().device, false );
                        BootLoaderGlobals.log.appendMessage( "Device info:  --> Desc: " +  device.getDeviceInfo().description, false );
                        BootLoaderGlobals.log.appendMessage( "Device info:  --> ID: " +  device.getDeviceInfo().id, false );
                        BootLoaderGlobals.log.appendMessage( "Device info:  --> Serial: " +  device.getDeviceInfo().serialNumber, false );

                        // Returning here skips the port-not-found dialog below.
                        return;
                    }
                }

                //PORT NOT FOUND -> throw some error
                BootLoaderGlobals.showErrorDialog( BootLoaderGlobals.messages.getString( "error.couldNotOpenPort" ),
                        BootLoaderGlobals.messages.getString( "error.msgTitle" ), 8 );
            }
            catch( Exception e )
            {
                BootLoaderGlobals.log.logErrorToStream( e, "Open Port failed!" );
                try{ device.close(); } catch( Exception e2 ){ BootLoaderGlobals.log.logErrorToStream( e2, "JD2XX CLOSE EXCEPTION" ); }

                BootLoaderGlobals.showErrorDialog( BootLoaderGlobals.messages.getString( "error.couldNotOpenPort2" ),
                        BootLoaderGlobals.messages.getString( "error.msgTitle" ), 9 );
            }
        }
    }

    //change the baudrate of the open port
    @Override
    public final synchronized void setBaudRate( int baudrateIndex )
    {
        if( isOpen() == true )
        {
            try
            {
                //temporarily backup current baudrate index
                int lastIndex = baudIndex;

                // With the same index, nothing is sent to the device.
                if( lastIndex == baudrateIndex )
                {
                    BootLoaderGlobals.log.showLine( "Baudrate is set to: " + baudRates[lastIndex] );
                    return;
                }
                else
                {
                    //store the corret new baudrate to the local data structure
                    baudIndex = baudrateIndex;
                }

                //configure serial port device: 8 data bits, 1 stop bit, no parity, no flow control
                device.setBaudRate( baudRates[baudrateIndex] );
                device.setDataCharacteristics( 8, 0, 0 );
                device.setFlowControl( 0, 0, 0 );
                device.setTimeouts( 1000, 1000 );

                BootLoaderGlobals.log.showColored( "Change baudrate of " + portName + " from " + baudRates[lastIndex] + " to " + baudRates[baudrateIndex] + " OK!" , Color.green );
            }
            catch( IOException e )
            {
                // Any IOException is treated as a removed device and closes the port.
                handleIoError( e );
            }
            catch( Exception e )
            {
                BootLoaderGlobals.log.logException( e, "JD2XX change Baudrate failed!" );
            }
        }
    }

    //IO Errors happen, when a port has been removed from USB
    private void handleIoError( Exception e )
    {
        BootLoaderGlobals.log.logErrorToStream( e, "JD2XX IOEXCEPTION" );

        BootLoaderGlobals.showErrorDialog( BootLoaderGlobals.messages.getString( "boot.error.comportRemoved" ),
                BootLoaderGlobals.messages.getString( "error.msgTitle" ), 28 );

        closePort();
    }

    @Override
    public final void setRts( boolean value )
    {
        if( isOpen() == true )
        {
            try
            {
                //check again in case the port has been closed in the meantime
                if( isOpen() == false )
                    return;

                // XOR with invertReset: value true sets RTS normally but clears it when
                // invertReset is true.
                if( value ^ BootLoaderGlobals.invertReset )
                    device.setRts();
                else
                    device.clrRts();
            }
            catch( IOException e )
            {
                handleIoError( e );
            }
            catch( Exception e )
            {
                BootLoaderGlobals.log.logException( e, "JD2XX RTS EXCEPTION" );
            }
        }
    }

    @Override
    public final synchronized void writeString( String msg )
    {
        if( isOpen() )
        {
            try
            {
                // getBytes() uses the platform default charset.
                device.write( msg.getBytes() );
            }
            catch( IOException e )
            {
                handleIoError( e );
            }
            catch( Exception e )
            {
                BootLoaderGlobals.log.logErrorToStream( e, "JD2XX WRITE EXCEPTION" );
            }
        }
    }

    @Override
    public final synchronized void writeByte( int b )
    {
        if( isOpen() )
        {
            try
            {
                //convert to byte and queue
                writeBuffer.add( new Byte( ( byte ) b ) );
            }
            catch( Exception e )
            {
                BootLoaderGlobals.log.logErrorToStream( e, "JD2XX WRITE EXCEPTION" );
            }
        }
    }

    @Override
    public final synchronized void flushOutput()
    {
        try
        {
            if( isOpen() == false ||
            writeBuffer == null ||
            writeBuffer.size() <= 0 )
                return;

            // All queued bytes go out in one write. The queue is cleared after that write
            // succeeds, or dropped when it fails with an IOException.
            byte writeArray[] = new byte[writeBuffer.size()];

            //convert the vector to a fixed-size array
            for( int i=0; i<writeBuffer.size(); i++ )
                writeArray[i] = ( ( Byte ) writeBuffer.elementAt( i ) ).byteValue();

            device.write( writeArray );
            writeBuffer.clear();
        }
        catch( IOException e )
        {
            // closePort's own flush then finds nothing to write.
            writeBuffer.clear();
            handleIoError( e );
        }
        catch( Exception e )
        {
            BootLoaderGlobals.log.logException( e, "JD2XX FLUSH EXCEPTION" );
        }
    }

    @Override
    public final synchronized void closePort()
    {
        BootLoaderGlobals.log.showColored( "Trying to close port...", Color.yellow );

        try
        {
            if( isOpen() )
            {
                // flushOutput() runs first, while the port is still open and the device not yet closed.
                flushOutput();
                connected = false;
                inputStream.close();
                device.close();

                //notify listeners that no more data will arrive
                for( Notifiable m: listeners ){m.onPortClosed();}

                BootLoaderGlobals.log.showColored( "Port Closed!", Color.green );
            }
        }
        catch( Exception e )
        {
            BootLoaderGlobals.log.logException( e, "JD2XX CLOSE EXCEPTION" );
        }
    }

    /**
     * Synchronized like writeString() and closePort(), so a running callback blocks them until it
     * has read and dispatched all bytes.
     */
    public final synchronized void jd2xxEvent( JD2XXEvent event )
    {
        int bytesAvailable;
        int eventType = event.getEventType();

        try
        {
            //check if this is a data (RX) event
            if( ( eventType & 1 ) !=0 )
            {
                bytesAvailable = device.getQueueStatus();

                // Reads exactly the bytes queued at this moment; bytes that come later arrive with
                // a later event.
                byte b[] = device.read( bytesAvailable );

                for( int i=0; i < b.length; i++ )
                {
                    for( Notifiable m: new Vector<Notifiable>( listeners ) )
                    {
                        //convert the signed byte to an unsigned char
                        m.appendChar( ( b[i]<0 ) ? ( char )( b[i]+256 ) : ( char )( b[i] ) );
                    }
                }
            }

            //check if this is a modem status event
            if( ( eventType & 2 ) != 0 )
            {
                System.out.println( "Modem status event:" + event + " --> " + eventType );
            }
        }
        catch( IOException e )
        {
            // Unlike the other methods, an IOException here is only logged and the port stays
            // open.
            BootLoaderGlobals.log.logException( e, "JD2XX EVENT HANDLER IOEXCEPTION" );
        }
        catch( Exception e )
        {
            BootLoaderGlobals.log.logException( e, "JD2XX EVENT HANDLER EXCEPTION" );
        }
    }

    @Override
    public final Vector listPorts()
    {
        Vector names = new Vector();
        Object[] descriptions = null;
        Object[] serialNumbers = null;

        //get port list
        try
        {
            descriptions = device.listDevicesByDescription();
            serialNumbers = device.listDevicesBySerialNumber();

            for( int i=0; i<descriptions.length; i++ )
            {
                // Entries with both an empty description and an empty serial are skipped, but the
                // USB number keeps the device index, so the numbering can have gaps.
                if( ( ( String )descriptions[i] ).length() >0 || ( ( String )serialNumbers[i] ).length() >0 )
                {
                    names.add( "USB" + i + " | " + ( String )descriptions[i] + " | " + serialNumbers[i] );
                }
            }
        }
        catch( Exception e )
        {
            // On failure the returned vector holds whatever was added before, possibly nothing.
            BootLoaderGlobals.showErrorDialog( "Could not get USB information - please try again!", "PORT ERROR", 118 );
            BootLoaderGlobals.log.logErrorToStream( e, "JD2XX GET_PORTS EXCEPTION" );
        }

        return names;
    }//list ports
}
