/*
 * A file chooser filter that shows directories and files with a txt extension in any case,
 * described by the filetype.txt message.
 */
package app.core;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class TxtFileFilter extends FileFilter
{
    public final boolean accept(File f)
    {
        // Directories pass so the user can still navigate through them.
        if(f.isDirectory())
            return true;
        
       
        String s = null;
        String s1 = f.getName(); 
        int i = s1.lastIndexOf('.');
        // The extension needs a dot that is neither first nor last: "notes.TXT" passes after
        // lowercasing, while ".txt" and "notes." do not.
        if(i > 0 && i < s1.length() - 1)
            s = s1.substring(i + 1).toLowerCase();
        
        
        if(s != null)
        {
            if(s.equals("txt") || s.equals("TXT") || s.equals("Txt"))
                return true;
        }

        return false;
    }
    
   
    public final String getDescription()  {  return BootLoaderGlobals.messages.getString( "filetype.txt" );  }

}
