package app.milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.melrotec.rp6loader.Init;

/**
 * Splash timer: once the main window is built it is shown, and the splash closer is started.
 */
public final class PollAction implements ActionListener {
	public final void actionPerformed(ActionEvent e) {
		if (App.mainFrame != null) {
			App.mainFrame.setVisible(true);
			Init.getShowTimer().stop();
			Init.getCloseTimer().start();
		}
	}
}
