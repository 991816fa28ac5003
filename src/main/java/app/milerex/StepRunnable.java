package app.milerex;

/**
 * Runs the pending step of a multi-step job of the WIFI config window on its own thread.
 */
final class StepRunnable implements Runnable {
	private WifiConfigFrame frame;

	StepRunnable(WifiConfigFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void run() {
		frame.runPendingStep();
	}
}
