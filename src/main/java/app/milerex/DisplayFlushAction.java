/*
 * Timer action for the parser's flushTimer. It writes flushText to the serial terminal in light
 * gray, replaces it with an empty buffer, and stops the timer, so each timer start gives one
 * flush.
 */
package app.milerex;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DisplayFlushAction implements ActionListener {

	private DisplayParser owner;
	
	DisplayFlushAction(DisplayParser parser){
		this.owner = parser;
	}
	
	public final void actionPerformed(ActionEvent e) {
		// Sleeps in 5 ms steps until no other flush holds the shared flag, then claims the flag
		// before swapping buffers.
		while(owner.flushing) try{ Thread.sleep(5); } catch(Exception cx){ }
		owner.flushing = true;

		if(owner.flushText.length() > 0) App.serialTerminalPanel.appendText(owner.flushText.toString(), Color.lightGray);
		owner.flushText = new StringBuffer();
		
		owner.flushTimer.stop();
		owner.flushing = false;
	}

}
