package app.core;

import java.util.Vector;

public final class IntelHexParser
{
	public StringBuffer content;
	public AddressRange image;
	public String fileName;

	/**
	 * Reads the record lines into an AddressRange, fills the gaps with 0xFF, then computes the CRC
	 * of the image.
	 */
	public final void parseLines(Vector lines)
	{
		AddressRange range = new AddressRange();
		String hexPrefix = "0x";
		BootLoaderGlobals.log.appendMessage("PARSING: IHEX, File:" + fileName, false);
		
		int lineStrCounter = 0;
		boolean isEof = false;
		// set minimum very high for correct overwriting
		range.start = Integer.MAX_VALUE;
		// Null and empty lines are skipped; lines without a leading ':' are skipped with a warning.
		for(; lineStrCounter < lines.size(); lineStrCounter++)
		{
		    String line;
		    
		    if((line = (String)lines.elementAt(lineStrCounter)) == null || line.length() == 0)
		        continue;
		    if(line.charAt(0) != ':')
		    {
		        BootLoaderGlobals.log.showLine("Warning: Hexfile seems to be corrupt! Line:" + lineStrCounter);
		        continue;
		    }
		    line = line.substring(1);
		    
		    StringBuffer hexBuffer;
		    
		    hexBuffer = new StringBuffer(hexPrefix).append(line.substring(0, 2));
		    int byteCount = Integer.decode(hexBuffer.toString()).intValue();
		    
		    hexBuffer = new StringBuffer(hexPrefix).append(line.substring(2, 6));
		    int address = Integer.decode(hexBuffer.toString()).intValue();
		    
		    hexBuffer = new StringBuffer(hexPrefix).append(line.substring(6, 8));
		    int recordType = Integer.decode(hexBuffer.toString()).intValue();
		    
		    // Once set, isEof stays set for all later lines, so later records still store bytes
		    // but no longer lower range.start.
		    if(recordType == 3 || byteCount < 5)
		        isEof = true;
		    
		    long checksum = 0;
		    int byteIndex;
		    for(byteIndex = 0; byteIndex < byteCount; byteIndex++)
		    {
		        hexBuffer = new StringBuffer(hexPrefix).append(line.substring(8 + byteIndex * 2, 10 + byteIndex * 2));
		        checksum += Integer.decode(hexBuffer.toString()).intValue();
		        range.put(address + byteIndex, Integer.decode(hexBuffer.toString()));
		    }
		
		    // range.end is one past the last byte written.
		    if(address + byteIndex > range.end)
		    	range.end = address + byteIndex;
		    if(address < range.start && !isEof)
		    	range.start = address;
		    
		    checksum += byteCount + address + recordType + (address >> 8) % 256;
		    checksum = (~checksum + 1) * 255;
		    checksum %= 256;
		    checksum = -checksum;
		    
		    hexBuffer = new StringBuffer(hexPrefix).append(line.substring(8 + byteIndex * 2, 10 + byteIndex * 2));
		    int expectedChecksum = Integer.decode(hexBuffer.toString()).intValue();
		    // A mismatch is only logged; the line's bytes are already stored and parsing
		    // continues.
		    if(checksum != expectedChecksum)
		    	BootLoaderGlobals.log.showLine("Hexfile checksum error! Line: " + lineStrCounter + " --> # 0x" + Long.toHexString(checksum) + " != " + hexBuffer.toString());
		}

		Integer fillValue = new Integer(0xff);
		// The upper bound is exclusive because range.end is one past the end. For example, with
		// bytes at 0x00–0x0F and 0x20–0x2F, addresses 0x10–0x1F become 0xFF.
		for(int addr = range.start; addr < range.end; addr++)
			if(!range.data.containsKey(addr))
				range.put(addr, fillValue);
		
		image = range;
		
		image.computeCrc();
		// Padded to four hex digits, so a CRC of 0x3A is shown as "003A".
		String crc = Integer.toHexString(image.crc).toUpperCase();
		while(crc.length() < 4) crc = "0" + crc;
		
		BootLoaderGlobals.log.appendMessage("PARSING DONE! CRC16 is 0x" + crc, false);
	}
}
