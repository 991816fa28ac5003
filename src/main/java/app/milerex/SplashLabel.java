/*
 * A JLabel that holds only the given splash image.
 */
package app.milerex;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Shows the splash image.
 */
public final class SplashLabel extends JLabel {
	public SplashLabel(ImageIcon image) {
		super(image);
	}
}
