package app.milerex;

import java.io.File;
import java.util.TreeMap;

/**
 * HexFile storage class.
 */
public final class HexFile {
	public int startAddress, endAddress;
	public TreeMap data;
	public char crc;
	public File file;
	
	public HexFile() {
		data = new TreeMap();
		startAddress = 0;
		endAddress = 0;
	}

	/**
	 * Sets the address range and fills it with 0xFF
	 *
	 * @param startAddr
	 *            Start address of initialisation
	 * @param endAddr
	 *            End address of initialisation
	 */
	public final void fill(int startAddr, int endAddr) {
		// endAddr is exclusive, so fill(0, 0x100) writes 256 bytes of 0xFF.
		Integer defVal = new Integer(0xff);
		startAddress = startAddr;
		endAddress = endAddr;
		for (int i = startAddr; i < endAddr; i++)
			put(i, defVal.intValue());
		// The image has no source file, so only the name "Empty" is recorded.
		file = new File("Empty");
	}
	
	/**
	 *  computes a CRC16 checksum of the full Hex file
	 */
	public final void computeCrc() {
		// Every address from startAddress up to endAddress must be present, or getByte throws on
		// the missing entry.
		char retval = 0xffff;
		for (int idx = startAddress; idx < endAddress; idx++)
			retval = BootloadController.crc16Step(retval, (char)getByte(idx));
		crc = retval;
	}
	
	/**
	 * @return the end address
	 */
	public final int getEnd() {
		return this.endAddress;
	}

	/**
	 * @return the start address
	 */
	public final int getStart() {
		return this.startAddress;
	}

	/**
	 * put a byte at position
	 * @param pos position
	 * @param aByte value
	 */
	public final void put(int pos, int aByte) {
		data.put(pos, aByte);
	}

	/**
	 * Retrieve an Byte at position pos
	 * @param pos Position
	 * @return byte at the given position
	 */
	public final int getByte(int pos) {
		// Throws NullPointerException when pos holds no entry.
		return((Integer)data.get(pos)).intValue();
	}
	
	/**
	 * gets the Data as a TreeMap
	 * @return Data
	 */
	public final TreeMap getData() {
		return data;
	}
	
	
} // HexFile
