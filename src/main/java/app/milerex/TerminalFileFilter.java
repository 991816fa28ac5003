package app.milerex;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * TerminalFileFilter - text files for saving the terminal output
 */
public final class TerminalFileFilter extends FileFilter {

	/**
	 * Accept directories and Files with a .txt or .log extension
	 */
	@Override
	public final boolean accept(File f) {
		if(f.isDirectory())
			return true;
		String s = f.getName().toLowerCase();
		return s.endsWith(".txt") || s.endsWith(".log");
	}

	@Override
	public final String getDescription() {
		return "Text files (*.txt, *.log)";
	}

}
