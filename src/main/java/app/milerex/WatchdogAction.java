/*
 * Ends a network load that is still busy when the watchdog timer fires: it logs in red, aborts the
 * task, may show an error dialog, then sends listeners a timeout message and a result.
 */
package app.milerex;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

/**
 * Aborts a network load that timed out.
 */
final class WatchdogAction implements ActionListener {
	private WifiBootloader task;
	
	WatchdogAction(WifiBootloader task) {
		this.task = task;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		if (task.busy) {
			App.statusLog.appendColoredLine(
				"############# NETLOAD TIMEOUT!",
				Color.RED
			);
			task.abort();
			// The dialog shows only while the task's failures count is zero.
			if (0 == task.failures)
				App.showError(
					App.messages.getString("boot.error.timeout_net"),
					App.messages.getString("error.msgTitle"), 1
				);
			Iterator it = task.listeners.iterator();
			while (it.hasNext()) {
				LoadListener l = (LoadListener)it.next();
				l.onMessage("NETLOAD Timeout!\nTarget did not respond!");
			}
			it = task.listeners.iterator();
			while (it.hasNext()) {
				LoadListener l = (LoadListener)it.next();
				l.onResult("WLAN NETLOAD TIMEOUT ERROR!");
			}
		}
		// Stopped whether or not the task was busy.
		task.watchdog.stop();
	}
	
} // WatchdogAction
