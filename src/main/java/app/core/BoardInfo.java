package app.core;

/**
 * One board of config/boards.cfg; id is the board id the bootloader reports.
 */
public final class BoardInfo
{
    public String name;
    public int id;
    public String processor;
    public int memStart;
    public int memEnd;
    public boolean highspeed;

    public final String toString()
    {
        return "Board: " + name + " (ID " + id + "), " + processor + ", Flash 0x" +
            Integer.toHexString(memStart) + " - 0x" + Integer.toHexString(memEnd) +
            (highspeed ? ", high speed" : "");
    }
}
