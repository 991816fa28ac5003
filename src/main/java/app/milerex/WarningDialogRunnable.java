package app.milerex;

import javax.swing.JOptionPane;

/**
 * Shows App's last message in a warning dialog on the event thread.
 */
final class WarningDialogRunnable implements Runnable {
	public final void run() {
		JOptionPane.showMessageDialog(App.mainFrame, App.lastMessage, App.lastMessageTitle, JOptionPane.WARNING_MESSAGE);
	}
}
