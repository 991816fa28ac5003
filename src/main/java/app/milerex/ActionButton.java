package app.milerex;

import javax.swing.JButton;

/**
 * Text button used for the actions of the panels and dialogs.
 */
public class ActionButton extends JButton {

	public ActionButton(String text) {
		super(text);
		setFocusPainted(false);
	}
}
