package app.milerex;

import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Button drawn only by its three images: normal, mouse over and pressed.
 */
public class IconButton extends JButton {

	public IconButton(Image low, Image high, Image down) {
		super(new ImageIcon(low));
		setRolloverIcon(new ImageIcon(high));
		setPressedIcon(new ImageIcon(down));
		setRolloverEnabled(true);
		setBorder(BorderFactory.createEmptyBorder());
		setContentAreaFilled(false);
		setFocusPainted(false);
	}
}
