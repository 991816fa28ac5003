/*
 * Reacts to the write timer expiring during a network upload: while the task is busy, it logs two
 * red lines and moves the task's state to 20; the timer is stopped in every case.
 */
package app.milerex;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Switches a timed out network upload to retry.
 */
final class WriteTimeoutAction implements ActionListener {
	private WifiBootloader task;
	
	WriteTimeoutAction(WifiBootloader task) {
		this.task = task;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		if (task.busy) {
			App.statusLog.appendColoredLine(
				"########### RETRY TIMEOUT!",
				Color.RED
			);
			App.statusLog.appendColoredLine(
				"Error 4: Timeout during network upload... retry... ",
				Color.RED
			);
			//restart retry procedure
			task.state = 20;
		}
		task.writeTimer.stop();
	}
	
} // WriteTimeoutAction
