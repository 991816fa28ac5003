package app.milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.melrotec.rp6loader.Init;

/**
 * Closes the splash window once the main window is shown.
 */
public final class SplashCloseAction implements ActionListener {
	public final void actionPerformed(ActionEvent e) {
		Init.getSplashWindow().setVisible(false);
		Init.getSplashWindow().dispose();
		Init.getCloseTimer().stop();
	}
}
