package app.core;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Folders and files named *.hex (in any case) for the hex file chooser.
 */
public final class HexFileFilter extends FileFilter
{
    public final boolean accept(File f)
    {
        String name = f.getName().toLowerCase();
        return f.isDirectory() || (name.length() > 4 && name.endsWith(".hex"));
    }

    public final String getDescription()  {  return BootLoaderGlobals.messages.getString( "filetype.hex" );  }
}
