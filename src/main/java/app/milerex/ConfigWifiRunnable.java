package app.milerex;

/**
 * Sends the General tab settings of the WIFI config window on its own thread.
 */
final class ConfigWifiRunnable implements Runnable {
	private WifiConfigFrame frame;

	ConfigWifiRunnable(WifiConfigFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void run() {
		frame.configureWifiModule();
	}
}
