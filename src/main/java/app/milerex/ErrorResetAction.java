/*
 * Runs when errorTimer expires. It clears the status log, sets the parser's error count to zero
 * and stops the timer, so it fires once.
 */
package app.milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ErrorResetAction implements ActionListener {

	private DisplayParser owner;
	
	ErrorResetAction(DisplayParser parser){
		this.owner = parser;
	}
	
	public final void actionPerformed(ActionEvent e) {
		App.statusLog.clear();
		owner.errorCount = 0;
		owner.errorTimer.stop();
	}

}
