/*
 * Writes a string to a file, replacing any earlier contents; a failure prints a stack trace and is
 * not passed to the caller.
 */
package app.core;

import java.io.File;
import java.io.FileWriter;

public final class LogFileWriter {
    public static void writeText(String text, File f) {
        try {
            FileWriter fw = new FileWriter(f);
            fw.write(text);
            fw.close();
        } catch(Exception e) {            
            e.printStackTrace();
        }
    }
}
