package app.milerex;

import java.awt.Color;
import java.util.Iterator;

/**
 * Execute the pending WIFI config commands in the background.
 */
final class WifiCommandTask implements Runnable {
	private BootloadController target;
	
	WifiCommandTask(BootloadController ctl) {
		this.target = ctl;
	}

	// takes the command from the pendingCommands vector of target and issues them
	// one after another. some of them can be special commands
	@Override
	public final void run() {
		String text; // holds the current command
		BootloadController b = this.target;
		
		App.statusLog.appendLine("### Run WIFI configure commands...");
		BootloadController.exitCommandMode();

		// send two empty lines
		BootloadController.sendCommand("\r");
		BootloadController.sendCommand("\r");

		// There is no "//" comment handling here. Every entry other than DELAY and WAIT_FOR is
		// sent followed by a carriage return.
		Iterator it = b.pendingCommands.iterator();
		while (it.hasNext()) {

			text = (String)it.next();
			// if DELAY command in current command line
			if (text.indexOf("### DELAY") == 0) {
				App.statusLog.appendLine("Delay...");
				try {
					Thread.yield();
					Thread.sleep(200);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			else if (text.indexOf("### WAIT_FOR:")==0) {
				// Drops the 13-character "### WAIT_FOR:" prefix.
				String data = text.substring(13, text.length());
				if (b.waitForResponse(data) >= 0) {
					App.statusLog.appendColoredLine("OK!", Color.green);
				} else {
					App.statusLog.appendColoredLine(
						"Issue Command wait for response \"" + data + "\" FAILURE, script aborted!",
						Color.red
					);
					b.resetResponse();
					Iterator it2 = b.listeners.iterator();
					while (it2.hasNext()) {
						LoadListener l = (LoadListener)it2.next();
						l.onResult("CONFIGURE FAILED!");
					}
					// Returns without sendExit or endSection.
					return;
				}
			}
			else {
				App.statusLog.appendLine("WIFI issue command: " + (text.startsWith("set wlan passphrase ") ? "set wlan passphrase ****" : text));
				BootloadController.sendCommand(text + "\r");
			}
			// Restarted after every command, so the poll timeout counts from the last one sent.
			target.pollTimer.restart();

		}
		BootloadController.sendExit();
		App.statusLog.appendLine("### WIFI configure commands DONE!");
	
		it = b.listeners.iterator();
		while (it.hasNext()) {
			LoadListener l = (LoadListener)it.next();
			l.onResult("CONFIGURE DONE!");
		}
		App.statusLog.endSection();

	} // run

} // WifiCommandTask
