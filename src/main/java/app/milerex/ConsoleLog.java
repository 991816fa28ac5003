/*
 * Sends all log output through one synchronized write path: each text goes to stdout, to the log
 * file writer when one is open, and, outside console mode, into a queue of text and colour pairs
 * that writePane drains into the Log tab's document in order. The many public methods are aliases
 * that choose a colour and whether a line end is added. The exception variants also print the
 * stack trace and may pass it to the exception dialog. flush and its aliases push stdout, the file
 * and any queued text.
 */
package app.milerex;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The status log. Every line goes to stdout, to the log file once LogState.writer is set, and to
 * the Log tab once LogPanel.document is attached. Text logged before the tab exists is held back
 * and written to it on the next write or flush(). Unexpected exceptions also go to the exception
 * window (GUI mode only).
 */
public final class ConsoleLog {
	private static final Color DEFAULT_COLOR = Color.lightGray;

	/**
	 * LogState holds the file name, log name and writer; LogPanel holds the Log tab document;
	 * TerminalLog's listeners are refreshed after each drain of the queue.
	 */
	private LogState logState = new LogState();
	private LogPanel logPanel = new LogPanel();
	private TerminalLog terminalLog = new TerminalLog();
	/**
	 * Created only in GUI mode; exception traces reach the exception dialog through it.
	 */
	private Util util;
	/**
	 * heldText and heldColors are parallel queues: index i of each belongs to the same piece of
	 * text, so they must always be added to and removed from together.
	 */
	private Vector heldText = new Vector();
	private Vector heldColors = new Vector();

	public ConsoleLog(String logFile, String logName) {
		logState.logFile = logFile;
		logState.logName = logName;
		if (!App.consoleMode)
			util = new Util(this);
	}

	private synchronized void write(String text, Color color) {
		System.out.print(text);
		if (logState.writer != null)
			logState.writer.write(text);
		// In console mode there is no Log tab, so nothing is held back for it.
		if (logPanel.document == null && App.consoleMode)
			return;
		// Text is queued even when the document exists and then drained at once, so text held back
		// from before the tab existed stays ahead of the new text.
		heldText.add(text);
		heldColors.add(color);
		if (logPanel.document != null)
			writePane();
	}

	private void writePane() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		try {
			while (!heldText.isEmpty()) {
				// Colour and text are both taken from the front, keeping each text with its own
				// colour and the log in order.
				StyleConstants.setForeground(attributes, (Color) heldColors.remove(0));
				logPanel.document.insertString(logPanel.document.getLength(), (String) heldText.remove(0), attributes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Listeners are refreshed after every drain, also when an insert failed.
		Iterator it = terminalLog.listeners.iterator();
		while (it.hasNext())
			((Refreshable) it.next()).refresh();
	}

	private void line(String text, Color color) {
		write(text + "\n", color);
	}

	/**
	 * Synchronized so that the message line and its trace are not interleaved with writes of other
	 * threads; write takes the same lock again, which Java allows.
	 */
	private synchronized void exception(Throwable e, String message, Color color, boolean showWindow) {
		line(message, color);
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		// The trace goes to stdout and the file only, never to the Log tab.
		System.out.print(trace);
		if (logState.writer != null)
			logState.writer.write(trace.toString());
		// The exception window gets the trace only when showWindow is set, in GUI mode, and once
		// the dialog exists.
		if (showWindow && util != null && util.exceptionDialog != null)
			util.exceptionDialog.appendError(message + "\n" + trace);
	}

	/**
	 * These aliases all log one line in light grey; only warn and error below use yellow and red.
	 */
	public void logMessage(String text) { line(text, DEFAULT_COLOR); }
	public void logLine(String text) { line(text, DEFAULT_COLOR); }
	public void log(String text) { line(text, DEFAULT_COLOR); }
	public void info(String text) { line(text, DEFAULT_COLOR); }
	public void logInfo(String text) { line(text, DEFAULT_COLOR); }
	public void appendLine(String text) { line(text, DEFAULT_COLOR); }
	public void appendStatus(String text) { line(text, DEFAULT_COLOR); }
	public void println(String text) { line(text, DEFAULT_COLOR); }
	public void printLine(String text) { line(text, DEFAULT_COLOR); }
	public void debug(String text) { line(text, DEFAULT_COLOR); }
	public void trace(String text) { line(text, DEFAULT_COLOR); }
	public void warn(String text) { line(text, Color.yellow); }
	public void error(String text) { line(text, Color.red); }

	public void log(String text, Color color) { line(text, color); }
	public void logColored(String text, Color color) { line(text, color); }
	public void logColor(String text, Color color) { line(text, color); }
	public void appendColoredLine(String text, Color color) { line(text, color); }
	public void printColored(String text, Color color) { line(text, color); }
	public void print(String text, Color color) { line(text, color); }

	/**
	 * These five also show the trace in the exception window; the four after them only log it.
	 */
	public void logFailure(Throwable e, String message) { exception(e, message, Color.red, true); }
	public void logException(Throwable e, String message) { exception(e, message, Color.red, true); }
	public void logSevere(Throwable e, String message) { exception(e, message, Color.red, true); }
	public void reportError(Throwable e, String message) { exception(e, message, Color.red, true); }
	public void appendException(Throwable e, String message) { exception(e, message, Color.red, true); }
	public void error(Throwable e, String message) { exception(e, message, Color.red, false); }
	public void logError(Throwable e, String message) { exception(e, message, Color.red, false); }
	public void logDebug(Throwable e, String message) { exception(e, message, Color.red, false); }
	public void warn(Throwable e, String message) { exception(e, message, Color.yellow, false); }

	/** Appends text without a line end; the first flag ends the line. */
	public void print(String text, boolean endLine, boolean unused) {
		// The third flag has no effect; without endLine the text continues the current line.
		write(endLine ? text + "\n" : text, DEFAULT_COLOR);
	}

	public void status(String text, boolean endLine, boolean unused) {
		print(text, endLine, unused);
	}

	public void newLine() { write("\n", DEFAULT_COLOR); }
	public void println() { write("\n", DEFAULT_COLOR); }

	public synchronized void flush() {
		System.out.flush();
		if (logState.writer != null)
			logState.writer.flush();
		if (logPanel.document != null)
			writePane();
	}

	/** Closes the log file; later lines still reach stdout and the Log tab. */
	public synchronized void close() {
		if (logState.writer != null)
			logState.writer.close();
		// With the writer null, write and exception skip the file until openLogFile sets a new
		// one.
		logState.writer = null;
	}

	/**
	 * These aliases only flush; clear removes no text from the tab or the file.
	 */
	public void clear() { flush(); }
	public void endSection() { flush(); }
	public void update() { flush(); }
	public void freeMemory() { flush(); }
	public void loadLocalizedText() { flush(); }

	public void logCommandSwitch() { printLine("Switch -c: command line mode"); }
	public void logGuiSwitch() { printLine("Switch -gui: GUI mode"); }

	/** Sends the file log to path from now on (appending), closing the previous file. */
	public synchronized void openLogFile(String path) {
		// The old writer is closed first, so only one file is written at a time.
		close();
		logState.writer = new LogWriter(path, logState.logName);
	}

	public LogState getLogState() { return logState; }
	public LogPanel getLogPanel() { return logPanel; }
	public TerminalLog getTerminalLog() { return terminalLog; }
}
