package app.core;

import java.awt.Color;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

/* Creates an external file

   1-stops and redirects standard output and error
   to two new PrintStreams out and err.

   2-Creates a new PrintStream "log" for the external file log
*/
public final class SystemLogger
{
    /**
     * Flushing replaces this object rather than clearing it, so a reference held elsewhere keeps
     * the old contents.
     */
    public StringBuffer buffer = new StringBuffer();

    public LogWindowHolder fileLog;
    public LogPanel2 console;

    private PrintStream out;
    private PrintStream err;
    public PrintStream log;

    //get the system line separator (useful for differentiate between windows, linux and mac linebreaks)
    public String lineSeparator = System.getProperty("line.separator");

    /**
     * Static fields are set when the class loads, before any constructor replaces System.out and
     * System.err, so they keep the streams that were active at that point.
     */
    public static PrintStream originalOut = System.out;
    public static PrintStream originalErr = System.err;
    private String logFileName = new String( "app.log" );

    public boolean verbose = false;

    public SystemLogger( String logFileName, String uiName )
    {
        //name of the real file
        this.logFileName = logFileName;

        //new file gui logger (logging window)
        fileLog = new LogWindowHolder( this );

        //the console to show the user
        console = new LogPanel2( this );

        //the redirected stdout and stderr streams
        out = new PrintStream( new StdOutStream( this ), true );
        err = new PrintStream( new StdErrStream( this ), true );

        //the log stream
        log = new PrintStream( new LogOutputStream( this ), true );

        //set new piped out and err streams
        System.setErr( err );
        // From here on every System.out and System.err print, including the printStackTrace()
        // calls in this class, goes through StdOutStream and StdErrStream.
        System.setOut( out );

        //generate the common header string for the log
        Calendar cal = Calendar.getInstance();
        String startMsg = "SystemLogger started at: " + cal.getTime() + " (" + System.currentTimeMillis() + ")" ;

        //write this header to the logging window
        fileLog.logWindow.log( startMsg + lineSeparator + lineSeparator );

        //and also to the string buffer:
        buffer.append( uiName + " log file" + lineSeparator + lineSeparator  );
        buffer.append( startMsg + lineSeparator );

        //get the system properties
        Properties pr = System.getProperties();
        Enumeration v = pr.elements();
        // The loop pairs keys with values and relies on both enumerations walking the same
        // Properties table in the same order.
        Enumeration k = pr.keys();

        //write system information to log:
        buffer.append( "JVM System Information:" + lineSeparator );
        buffer.append( lineSeparator );

        while( v.hasMoreElements() )
        {
            buffer.append( k.nextElement() + "\t=\t" + v.nextElement().toString() + lineSeparator );
        }

        buffer.append( lineSeparator );
        buffer.append( lineSeparator );

        //write memory information to the log:
        buffer.append( "JVM Memory Information:" + lineSeparator );
        // Kb values use integer division, so 1,500,000 bytes shows as 1464 Kb.
        buffer.append( "Free: " + Runtime.getRuntime().freeMemory() + " (" + Runtime.getRuntime().freeMemory() / 1024 + " Kb)" + lineSeparator );
        buffer.append( "Max: " + Runtime.getRuntime().maxMemory() +  " (" + Runtime.getRuntime().maxMemory() / 1024 + " Kb)" + lineSeparator );
        buffer.append( "Total: " + Runtime.getRuntime().totalMemory() +  " (" + Runtime.getRuntime().totalMemory() / 1024 + " Kb)" + lineSeparator );

        buffer.append( lineSeparator );

        buffer.append( lineSeparator );

        String tmpString = buffer.toString();

        //write to file:
        try
        {
            FileWriter writer;

            //create the file-writer and overwrite the file
            writer = new FileWriter( logFileName );
            // Later flushToFile() calls append after this header.
            writer.write( tmpString );
            writer.close();

            //reset the buffer after flushing
            buffer = new StringBuffer();
        }
        catch( Exception e )
        {
            // A failed write only prints the trace, which now goes to the redirected error stream,
            // and the header stays in the buffer for the next flushToFile().
            e.printStackTrace();
        }
    }//constructor

    public final void logException( Exception e, String startString )
    {
        fileLog.logWindow.logColored( "Logged Exception at " + System.currentTimeMillis() + ": " + startString, Color.ORANGE );
        e.printStackTrace();
    }

    public final void logLinkageError( LinkageError l, String startString )
    {
        fileLog.logWindow.logColored( "Logged Linkage Error at " + System.currentTimeMillis() + ": " + startString, Color.ORANGE );
        l.printStackTrace();
    }


    public final void logErrorToStream( Exception e, String startString )
    {
        buffer.append( "" + startString + lineSeparator );

        // Only the label goes into the buffer for the next flushToFile(); the stack trace goes to
        // the log stream instead.
        e.printStackTrace( log );
    }

    public final void showColored( String s, Color color )
    {
        console.append(  s + lineSeparator, color );
    }

    //append an uncolored string to the console... ( and automatically add linebreak )
    public final void showLine( String s )
    {
        console.append(  s + lineSeparator, Color.LIGHT_GRAY );
    }

    //append a plain vanilla string to the string append buffer
    public final void appendMessage( String s, boolean showTimestamp )
    {
        // With showTimestamp false the text is stored exactly as given, plus the line separator.
        buffer.append( "" + ( ( showTimestamp ) ? "Message (" + Calendar.getInstance().getTime().toString() + ") : " : "" ) + s + lineSeparator );
    }

    //flush the buffer to the log file ( for backup)
    public final void flushToFile()
    {
        //get the current content of the buffer as a string
        String tmpString = buffer.toString();

        //write to file:
        try
        {
            FileWriter writer;

            //create the file-writer and append to the file
            writer = new FileWriter( logFileName, true );
            writer.append( tmpString );
            writer.close();

            //reset the buffer
            buffer = new StringBuffer();
        }
        catch( Exception e )
        {
            // If appending fails, the buffered text stays for the next flushToFile().
            e.printStackTrace();
        }
    }

}//SystemLogger
