package app.milerex;

import javax.swing.JOptionPane;

/**
 * Shows App's last message in an error dialog on the event thread.
 */
final class ErrorDialogRunnable implements Runnable {
	public final void run() {
		JOptionPane.showMessageDialog(App.mainFrame, App.lastMessage, App.lastMessageTitle, JOptionPane.ERROR_MESSAGE);
	}
}
