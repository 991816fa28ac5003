/*
 * Opens the log file in append mode, creating missing parent folders, and writes a start banner;
 * write, flush and close share one writer and are synchronized, so text from several threads is
 * not mixed within one call.
 */
package app.milerex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import javax.swing.JComponent;

/**
 * Appends the status log to its file. An invisible component, so Init can hand it to
 * updateComponentTreeUI.
 */
public final class LogWriter extends JComponent {
	private Writer out;

	public LogWriter(String logFile, String logName) {
		try {
			File file = new File(logFile);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			// Appending keeps earlier runs; if opening fails, out stays null and every write is
			// skipped.
			out = new FileWriter(file, true);
			write("#### " + logName + " log, started " + new Date() + " ####\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	synchronized void write(String text) {
		try {
			if (out != null) {
				out.write(text);
				out.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	synchronized void flush() {
		write("");
	}

	synchronized void close() {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null turns later writes into no-ops instead of failures on a closed stream.
		out = null;
	}
}
