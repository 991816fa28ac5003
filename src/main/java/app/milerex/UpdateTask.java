package app.milerex;

/**
 * Invoke later runnable class.
 * Calls update layout command.
 * 
 */
final class UpdateTask implements Runnable {
	/**
	 * owner.
	 */
	private TerminalPanel t;

	/**
	 * @param t
	 */
	private UpdateTask(TerminalPanel t) {
		this.t = t;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// Must run on the event dispatch thread, which TimerStopListener arranges.
		t.updateLayout();
	}

	/**
	 * The byte argument is ignored; only this constructor is callable from outside the class.
	 */
	UpdateTask(TerminalPanel t, byte unused) {
		this(t);
	}

}
