package app.milerex;

/**
 * Where the status log writes its file: the file and program name, and the writer once opened.
 */
public final class LogState {
	public LogWriter writer;
	public String logFile;
	public String logName;
}
