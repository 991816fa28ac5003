/*
 * Plain data holder for one hex file's name, description, address range, line count, hash,
 * timestamp and type.
 */
package app.milerex;

public final class HexFileInfo {
    public String fileName;
    public String description;
    public int startAddress;
    public String comment;
    public int endAddress;
    public int lineCount;
    public String hash;
    public long timestamp;
    public String type;
}
