package app.milerex;

import javax.swing.JOptionPane;

/**
 * Shows App's last message in an information dialog on the event thread.
 */
final class InfoDialogRunnable implements Runnable {
	public final void run() {
		JOptionPane.showMessageDialog(App.mainFrame, App.lastMessage, App.lastMessageTitle, JOptionPane.INFORMATION_MESSAGE);
	}
}
