package app.milerex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Vector;

/**
* HexFileLoader Class reads a hex file and converts it in the internal hex file format
*/
public final class HexFileLoader {

	private String name;
	private StringBuffer hexData;
	
	public HexFile hexFile;

	/**
	 * @param aName complete path + filename of the hex file to load
	 * @throws FileNotFoundException for errors, when the file can not be read...
	 */
	public final void load(String aName) throws FileNotFoundException {
		File dataFile;

		// load file and throw Exception when its not found
		dataFile = new File(aName);
		if (!dataFile.exists())
			throw new FileNotFoundException();

		name = dataFile.getPath();
		// Read Text from dataFile to hexData
		hexData = new StringBuffer();
		Vector lines = new Vector();
		try {
			FileReader piReader = new FileReader(name);
			LineNumberReader reader = new LineNumberReader(piReader);
			int count = 0;
			boolean eof = false;
			while(!eof) {
				String line = reader.readLine();
				// The null from readLine is stored too, so the list always ends with one null
				// entry, which parseRecords skips.
				lines.add(count, line);
				if (line == null)
					eof = true;
				else
					hexData.append(line);
				hexData.append("\n");
				count++;
			}
			piReader.close();
		} catch(IOException readError) {
			readError.printStackTrace();
			throw new FileNotFoundException(readError.toString());
		}

		try {
			parseRecords(lines);
		} catch (Exception e) {
			// The exception is rethrown after a half-second pause. hexFile keeps its earlier value,
			// since it is only assigned once parsing finishes.
			try {
			Thread.sleep(500);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			throw e;
		}
		
		// keep a reference to the source file
		if (hexFile != null)
			hexFile.file = dataFile;
		
	}

	private void parseRecords(Vector lines) {
		String curLine;
		StringBuffer text;
		String hexPrefix="0x";

		HexFile data = new HexFile();
	
		int segmentOffset = 0; // for segmented IHEX format (>64k)
		// The first qualifying record lowers this. If none qualifies it stays at MAX_VALUE and the
		// gap fill below does nothing.
		data.startAddress = Integer.MAX_VALUE;
		
		App.statusLog.appendStatus("PARSING: IHEX, File:" + name);
		for (int i = 0; i < lines.size(); i++) {
			curLine = (String)lines.elementAt(i);
			if (curLine == null || curLine.length() == 0) {
				continue;
			}
			// first char must be ":"
			if (curLine.charAt(0) != ':') {
				App.statusLog.appendLine("Warning: Hexfile seems to be corrupt! Line:" + i);
				continue;
			}
			// this is intel HEX format, so parse it
			// IHEX format:
			// :llddddtt<data>CC, l=length in hex string, d=destadr, t=type, c=Chksum
			text = new StringBuffer(hexPrefix);
			String recordText = curLine.substring(1);
			text.append(recordText.substring(0, 2));
			int dataLength = Integer.decode(text.toString()).intValue();
			text = new StringBuffer(hexPrefix);
			text.append(recordText.substring(2, 6));
			// The address field plus the offset from the last type 2 record.
			int totalLineAddr = Integer.decode(text.toString()).intValue() + segmentOffset;
			text = new StringBuffer(hexPrefix);
			text.append(recordText.substring(6, 8));
			int rectyp = Integer.decode(text.toString()).intValue();
			int ignoreLine = 0;
			// Type 3 records and records with fewer than 5 data bytes may not set the start
			// address and skip the checksum test, but they still extend endAddress.
			if ((rectyp == 3) || (dataLength < 5)) ignoreLine = 1;
			// calculate checksum
			int idx = 0;
			long sCheckSum = 0;
			while (idx < dataLength) {
				text = new StringBuffer(hexPrefix);
				// Data byte n sits at chars 8+2n to 10+2n of the line without its colon. After the
				// loop, idx points at the checksum byte.
				text.append(recordText.substring((idx << 1) + 8, (idx << 1) + 10));
				sCheckSum += (long)(Integer.decode(text.toString()).intValue());
				if (rectyp < 2)
					data.put(totalLineAddr + idx, Integer.decode(text.toString()).intValue());
				idx++;
			}
			// endAddress is one past the highest byte seen.
			if ((totalLineAddr + idx) > data.endAddress)
				data.endAddress = (totalLineAddr + idx);
			if ((totalLineAddr < data.startAddress) && (ignoreLine == 0))
				data.startAddress = totalLineAddr;
			if ((rectyp == 2) || (rectyp == 4)) {
				text = new StringBuffer(hexPrefix);
				text.append(recordText.substring(8, 12));
				segmentOffset = Integer.decode(text.toString()).intValue();
				// A segment value (type 2) is multiplied by 16, so 0x1000 gives offset 0x10000; an
				// upper linear address (type 4) by 65536. It applies from the next line on,
				// because this line's address is already computed.
				segmentOffset <<= (rectyp == 2) ? 4 : 16;
				continue;
			}
			if ((rectyp != 3) && (ignoreLine == 0)) {
				long checksum = ((totalLineAddr >> 8) % 256) + dataLength + rectyp;
				checksum += sCheckSum + totalLineAddr;
				checksum = (~checksum) + 1;// invertieren
				checksum = (checksum * (long)255) % 256;// nur niederigste 8bit verwenden
				checksum = -checksum;
				// compare with the checksum byte of the line
				text = new StringBuffer(hexPrefix);
				text.append(recordText.substring((idx << 1) + 8, (idx << 1) + 10));
				if ((long)(Integer.decode(text.toString()).intValue()) != checksum)
					App.statusLog.appendLine("Hexfile checksum error! Line: " + i + " --> # 0x" + Long.toHexString(checksum) + " != "+ text.toString());
			}
		}

		// fill gaps in the HexFile
		int i = data.startAddress;
		Integer defVal=new Integer(0xff);
		// Addresses that no record covered become 0xFF, so computeCrc finds every address in
		// range.
		while (i < data.endAddress) {
			if (!data.data.containsKey(i))
				data.put(i, defVal.intValue());
			i++;
		}

		// register new Base Hex file
		hexFile = data;
		hexFile.computeCrc();
		String crcText = Integer.toHexString(hexFile.crc).toUpperCase();
		// Pads to four hex digits, so 0x3A prints as 003A.
		while (crcText.length() < 4)
			crcText="0"+crcText;
		App.statusLog.appendStatus("PARSING DONE! CRC16 is 0x" + crcText);
		App.statusLog.appendStatus("Start ADR: " + hexFile.startAddress + "  End ADR: " + hexFile.endAddress);
		App.statusLog.appendStatus("Size: " + (hexFile.endAddress - hexFile.startAddress));

	} // parseRecords

} // HexFileLoader
