package app.milerex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Properties with typed getters and a sorted output format.
 */
public final class ConfigFile extends Properties {
	// Table of hex digits
	private static final char[] HEX_DIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	/**
	 * Get the integer value of the property with the given key.
	 * Use the defaultValue parameter, if the property is not present in the configuration.
	 *
	 * @param key
	 *            the key to search for
	 * @param defaultValue
	 *            value to return, if the key is not present
	 * @return integer value of the property, decoded with Integer.decode
	 */
	public final int getInt(String key, int defaultValue) {
		// Only a missing or blank value falls back to the default. Integer.decode also takes
		// "0x1F" or "#1F" (31), and reads a leading zero as octal ("010" is 8). Anything else,
		// trailing spaces included, throws NumberFormatException.
		String value = super.getProperty(key);
		if (value != null && value.trim().length() > 0)
			return Integer.decode(value).intValue();
		return defaultValue;
	}

	/**
	 * Get the boolean representation of the property with the given key.
	 * Use the defaultValue parameter, if the property is not present in the configuration.
	 *
	 * @param key
	 *            the key to search for
	 * @param defaultValue
	 *            value to return, if the key is not present
	 * @return boolean value of the property. Should be "true" or "false".
	 */
	public final boolean getBoolean(String key, boolean defaultValue) {
		// A non-blank value other than "true" in any letter case gives false, not the default.
		String value = super.getProperty(key);
		if (value != null && value.trim().length() > 0)
			return Boolean.valueOf(value).booleanValue();
		return defaultValue;
	}

	/**
	 * Read a String out of the properties.
	 * Use the defaultValue parameter, if the property is not present in the configuration.
	 *
	 * @param key
	 *            Key to look up in the properties
	 * @param defaultValue
	 *            Value to return, if the key is not present
	 * @return The String representation of the property
	 */
	public final String getString(String key, String defaultValue) {
		// A blank value returns the default, not the blank string.
		String value = super.getProperty(key);
		if (value != null && value.trim().length() > 0)
			return value;
		return defaultValue;
	}

	/**
	 * Read the config file and fill the datastorage, creating the file if it does not exist.
	 * @param file
	 *            File object of the config file
	 */
	public final synchronized void loadFile(File file) throws IOException {
		// A missing file is first written with only the header and date lines, so the load below
		// always has a file to read.
		if (!file.exists()) {
			App.statusLog.appendLine("Initial creation of properties File: "+file.getName());
			BufferedOutputStream bufOS = new BufferedOutputStream(new FileOutputStream(file));
			store(bufOS, "INITIAL RUN");
			bufOS.close();
		}
		try (BufferedInputStream bufIS = new BufferedInputStream(new FileInputStream(file))) {
			load(bufIS);
		}
	} // load

	/**
	 * Properties.store goes through the sorted writer. The stream is flushed but left open, so the
	 * caller closes it.
	 */
	@Override
	public final synchronized void store(OutputStream out, String header) throws IOException {
		writeProperties(out, header);
	}

	// Replaces the default store method of the superclass; entries are written sorted
	private synchronized void writeProperties(OutputStream out, String header) throws IOException {
		BufferedWriter awriter;
		awriter = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
		if (header != null) {
			awriter.write("# " + header);
			awriter.newLine();
		}
		awriter.write("# " + new Date().toString());
		awriter.newLine();
		awriter.newLine();

		ArrayList lines = new ArrayList(30);
		Enumeration e = keys();
		while (e.hasMoreElements()) {
			// Keys and values must be Strings, or the cast throws ClassCastException.
			String key = (String)e.nextElement();
			String val = (String)get(key);
			String line = escape(key, true);
			line += ('=');
			line += escape(val, false);
			lines.add(line);
		}

		Object[] lineArray = lines.toArray();
		// Sorting whole "key=value" lines orders the output by escaped key.
		Arrays.sort(lineArray);

		for (int i = 0; i < lineArray.length; i++) {
			awriter.write((String)lineArray[i]);
			awriter.newLine();
		}
		awriter.flush();
	}

	private static String escape(String theString, boolean escapeSpace) {
		int len = theString.length();
		// The initial capacity is twice the length, and the buffer grows as needed. Above 2^30
		// chars the shift turns negative, so the capacity is clamped.
		int bufLen = len << 1;
		if (bufLen < 0) bufLen = Integer.MAX_VALUE;

		StringBuffer outBuffer = new StringBuffer(bufLen);
		for (int x = 0; x < len; x ++) {
			// Characters from '>' to '~' skip the switch, and only the backslash among them is
			// escaped.
			char aChar = theString.charAt(x);

			// Handle common case first, selecting largest block that avoids the specials below
			if ( (aChar > '=') && (aChar < 0x7F) ) {
				if (aChar == '\\') {
					outBuffer.append('\\'); outBuffer.append('\\');
				}
				else outBuffer.append(aChar);
				continue;
			}

			switch (aChar) {
				case ' ':
					// A leading space is always escaped so load does not strip it. In keys every
					// space is escaped, because a space ends a key.
					if ((x == 0) || escapeSpace) outBuffer.append('\\');
					outBuffer.append(' ');
					break;
				case '\t':
					outBuffer.append('\\'); outBuffer.append('t');
					break;
				case '\n':
					outBuffer.append('\\'); outBuffer.append('n');
					break;
				case '\r':
					outBuffer.append('\\'); outBuffer.append('r');
					break;
				case '\f':
					outBuffer.append('\\'); outBuffer.append('f');
					break;
				// These end a key, or begin a comment at the start of a line.
				case '=':
				case ':':
				case '#':
				case '!':
					outBuffer.append('\\'); outBuffer.append(aChar);
					break;
				default:
					if ((aChar < 0x0020) || (aChar > 0x007e)) {
						outBuffer.append('\\');
						outBuffer.append('u');
						outBuffer.append(hexDigit((aChar >> 12) & 0xF));
						outBuffer.append(hexDigit((aChar >>  8) & 0xF));
						outBuffer.append(hexDigit((aChar >>  4) & 0xF));
						outBuffer.append(hexDigit( aChar        & 0xF));
					}
					else {
						outBuffer.append(aChar);
					}
			}
		}
		return outBuffer.toString();
	}


	/**
	 * The mask keeps any int inside the 16-entry table.
	 */
	private static char hexDigit(int value) {
		return HEX_DIGITS[value & 0xF];
	}

} // ConfigFile
