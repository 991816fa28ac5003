package app.milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//timer action to update table
final class RefreshAction implements ActionListener {
	private VariableTablePanel panel;
	RefreshAction(VariableTablePanel p) {
		this.panel = p;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		this.panel.reloadTable();// reload the table
		// Stopping after the reload makes each start a single shot; onDisplaysChanged starts it
		// again.
		this.panel.refreshTimer.stop();
	}
}
