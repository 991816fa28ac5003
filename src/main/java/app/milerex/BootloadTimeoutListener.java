/*
 * Handles a bootload timeout by telling listeners, finishing the controller, optionally showing an
 * error dialog, closing the status section and reporting a failed result; the poll timer is
 * stopped on every call.
 */
package app.milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

/**
 * Aborts a bootload that timed out.
 */
final class BootloadTimeoutListener implements ActionListener {
	private BootloadController controller;

	BootloadTimeoutListener(BootloadController control) {
		this.controller = control;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Outside an active or connecting load, only the poll timer is stopped.
		if (controller.active || controller.connecting) {
			Iterator it = controller.listeners.iterator();
			while (it.hasNext()) {
				LoadListener l = (LoadListener)it.next();
				l.onMessage("BOOTLOAD Timeout!\nTarget did not respond!\n");
			}
			controller.finish();
			// A nonzero quiet value suppresses the dialog.
			if (controller.quiet == 0) {
				App.showError(
					App.messages.getString("boot.error.timeout"),
					App.messages.getString("error.msgTitle"), 1
				);
			}
			App.statusLog.endSection();
			
			it = controller.listeners.iterator();
			while (it.hasNext()) {
				LoadListener l = (LoadListener)it.next();
				l.onResult("BOOTLOAD TIMEOUT ERROR!");
			}
		}
		// stop the poll Timer
		controller.pollTimer.stop();
	}
	
} // BootloadTimeoutListener
