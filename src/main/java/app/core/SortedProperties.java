/*
 * A Properties table with typed getters that fall back to a default for missing or blank values,
 * and a store that writes its entries sorted by their escaped text. loadFile first creates the
 * file with a header when it is absent, then loads it. store writes ISO-8859-1 text: a comment
 * line, a date line, a blank line, and then each entry as an escaped key=value line. Escaping
 * covers backslashes, separators, spaces in keys, leading spaces in values, and non-printable or
 * non-ASCII characters.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

    public final class SortedProperties extends Properties
    {
		private static final char[] HEX_DIGITS = {
		    '0', '1', '2', '3', '4', '5', '6', '7',
		    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
		};
		
		/**
		 * Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "0x10" gives 16
		 * and "010" gives 8. Non-numeric text throws NumberFormatException instead of returning
		 * def.
		 */
		public final int getIntProperty(String key, int def)
	    {
		String sVal;
		if (((sVal = super.getProperty(key)) != null) && sVal.trim().length() > 0)
		    return Integer.decode( sVal ).intValue();

		else
		    return def;
	    }
		
		/**
		 * Only "true", in any case, gives true; any other non-blank text, such as "yes", gives
		 * false rather than def.
		 */
		public final boolean getBooleanProperty(String key, boolean def)
	    {
		String sVal;
		if (((sVal = super.getProperty(key)) != null) && sVal.trim().length() > 0)
		    return Boolean.valueOf( sVal ).booleanValue();

		else
		    return def;
	    }
		
		/**
		 * A value made only of whitespace counts as missing and returns def.
		 */
		public final String getStringProperty(String key, String def)
	    {
		String sVal = null;
		if (((sVal = super.getProperty(key)) != null) && sVal.trim().length() > 0)
		    return sVal;

		else
		    return def;
	    }

		public final synchronized void loadFile(File file) throws IOException
		{
			// A missing file is first written from the current table under the header INITIAL RUN,
			// so the load below has a file to read.
			if(!file.exists())
			{
				BootLoaderGlobals.log.showLine( "Initial creation of properties File: " + file.getName()); 
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			    String description = "INITIAL RUN";
			    store(out, description);
			    out.close();
			}
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			load(in);
			in.close();
		}
		
		public final synchronized void store(OutputStream out, String comments)
		    	throws IOException {
		// Routes the standard store through the sorted writer.
		storeTo(out, comments, true);
	    }

		private synchronized void storeTo(OutputStream out,
		                                      String comments, boolean escUnicode)
			throws IOException
	    {
		
		    BufferedWriter bw = new BufferedWriter(
				    new OutputStreamWriter(out, "8859_1"));
		
		    if (comments != null) {
			bw.write("# " + comments);
			bw.newLine();
		    }
		    bw.write("# " + new Date().toString());
		    bw.newLine();
		    bw.newLine();
		
		    // Escape every key and value, then write the resulting
		    // "key=value" lines sorted to the output.
		    List<String> lines = new ArrayList<String>(30);
		    for (Enumeration it=keys();it.hasMoreElements();)
		    {
		        String k = (String)it.nextElement();
		        // Keys and values must be Strings; any other type throws ClassCastException here.
		        String v = (String)get(k);
		        String escapedKey = escape(k, true);
		        String escapedValue = escape(v, false);
		        lines.add(escapedKey + "=" + escapedValue);
		    }
		
		    Object[] arr = lines.toArray();
		    // Whole lines are sorted, so the '=' after each key counts: key a sorts after a.b
		    // because '=' (61) is greater than '.' (46).
		    Arrays.sort(arr);
		    for (int i = 0;i < arr.length;i++)
		    {
		        bw.write((String)arr[i]);
		        bw.newLine();
		    }
		    // The writer is flushed but not closed, so the caller still owns the stream and closes
		    // it, as loadFile does.
		    bw.flush();
		}
		
		private static String escape(String s, boolean escapeSpace)
	    {
		    int len = s.length();
		    // Doubling covers the common two-character escapes; if len*2 overflows to a negative
		    // int, the capacity is capped at Integer.MAX_VALUE.
		    int bufLen = len * 2 ;
		    if (bufLen < 0) {
		        bufLen = Integer.MAX_VALUE;
		    }
		    StringBuffer outBuffer = new StringBuffer(bufLen);
		
		    for(int x=0; x<len; x++) {
		        char aChar = s.charAt(x);
		        // Handle common case first, selecting largest block that
		        // avoids the specials below
		        if ((aChar > 61) && (aChar < 127)) {
		            // Backslash (92) falls inside the fast range, so it is the only character
		            // there that needs doubling.
		            if (aChar == '\\') {
		                outBuffer.append('\\'); outBuffer.append('\\');
		                continue;
		            }
		            outBuffer.append(aChar);
		            continue;
		        }
		        switch(aChar) {
			        case ' ':
			            // Spaces are always escaped in keys, where they would end the key; in
			            // values they are escaped only at position 0, where load would strip them.
			            if (x == 0 || escapeSpace) 
			                outBuffer.append('\\');
			            outBuffer.append(' ');
			            break;
			        case '\t':outBuffer.append('\\'); outBuffer.append('t');
			                  break;
			        case '\n':outBuffer.append('\\'); outBuffer.append('n');
			                  break;
			        case '\r':outBuffer.append('\\'); outBuffer.append('r');
			                  break;
			        case '\f':outBuffer.append('\\'); outBuffer.append('f');
			                  break;
			        case '=': // Fall through
			        case ':': // Fall through
			        case '#': // Fall through
			        // These characters would be read as separators or comment starts, so each gets
			        // a backslash.
			        case '!':
			            outBuffer.append('\\'); outBuffer.append(aChar);
			            break;
			        default:
			            if (((aChar < 0x0020) || (aChar > 0x007e))) {
			                outBuffer.append('\\');
			                outBuffer.append('u');
			                outBuffer.append(hexDigit(aChar >> 12));
			                outBuffer.append(hexDigit(aChar >>  8)); 
			                outBuffer.append(hexDigit(aChar >>  4));
			                outBuffer.append(hexDigit(aChar      ));
			            } else {
			                outBuffer.append(aChar);
			            }
		        }
		    }
		    return outBuffer.toString();
	    }
		
		private static char hexDigit(int digit)
	    {
		    // Masking to the low four bits lets callers pass shifted chars without clearing the
		    // higher bits first.
		    return HEX_DIGITS[ digit & 0xF ];
	    }
    }
