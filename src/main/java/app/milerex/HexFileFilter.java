/*
 * Limits a Swing file chooser to directories and to files whose text after the last dot marks them
 * as Intel HEX style, with a localized description.
 */
package app.milerex;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * HexFileFilter
 */
public final class HexFileFilter extends FileFilter {

	/**
	 * Accept directories and Files with a .hex or .ihx extension
	 */
	@Override
	public final boolean accept(File f) {
		if(f.isDirectory())
			return true;
		
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');
		// A dot in first or last place yields no extension, so ".hex" is rejected.
		if(i > 0 &&  i < s.length() - 1)
			ext = s.substring(i + 1).toLowerCase();
		if(ext != null) {
			if (ext.equals("hex") || ext.equals("HEX") || ext.equals("Hex") || ext.equals("ihx"))
				return true;
		}
		return false;
	}
	
	@Override
	public final String getDescription() {
			return App.messages.getString("filetype.hex");
	}
	
} // HexFileFilter
