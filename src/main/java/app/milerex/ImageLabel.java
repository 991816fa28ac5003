/*
 * A label that displays the given image icon and nothing else.
 */
package app.milerex;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Shows one image.
 */
final class ImageLabel extends JLabel {
	ImageLabel(ImageIcon image) {
		super(image);
	}
}
