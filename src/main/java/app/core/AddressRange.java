package app.core;

import java.io.File;
import java.util.TreeMap;

/**
 * A flash image: the bytes by address, the range they span (end is one past the last byte), the
 * CRC16 of the image and the hex file it came from.
 */
public final class AddressRange
{
    public TreeMap<Integer, Integer> data = new TreeMap<Integer, Integer>();
    public int start = 0;
    public int end = 0;
    public int crc = 0;
    public File file;

    public final void put(int address, Integer value)
    {
        data.put(address, value);
    }

    public final void setRange(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    /**
     * CRC16 over the image bytes in address order, from 0xFFFF.
     */
    public final void computeCrc()
    {
        char c = 0xFFFF;
        for (Integer value : data.values())
        {
            c = BootController.crc16Step(c, (char) value.intValue());
        }
        crc = c;
    }
}
