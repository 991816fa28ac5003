/*
 * Repaints the variable table once each time the timer fires, then stops that timer, so each start
 * gives one delayed repaint.
 */
package app.milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//timer action to repaint the table's values
final class ValueUpdateAction implements ActionListener {
	private VariableTablePanel panel;
	ValueUpdateAction(VariableTablePanel p) {
		this.panel = p;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		this.panel.table.repaint();
		this.panel.animationTimer.stop();
	}
}
