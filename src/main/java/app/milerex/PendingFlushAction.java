/*
 * Timer action for pendingTimer. It moves all of pendingText into flushText, partial lines
 * included, writes the result to the terminal in light gray, and stops the timer.
 */
package app.milerex;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PendingFlushAction implements ActionListener {

	private DisplayParser owner;
	
	PendingFlushAction(DisplayParser parser){
		this.owner = parser;
	}
	
	public final void actionPerformed(ActionEvent e) {
		while(owner.flushing) try{ Thread.sleep(5); } catch(Exception cx){ }
		owner.flushing = true;
		
		// Flush remaining plain text
		owner.flushText.append(owner.pendingText);
		owner.pendingText = new StringBuffer();
		if(owner.flushText.length() > 0) App.serialTerminalPanel.appendText(owner.flushText.toString(), Color.lightGray);
		owner.flushText = new StringBuffer();
		
		owner.pendingTimer.stop();
		owner.flushing = false;
	}

}
