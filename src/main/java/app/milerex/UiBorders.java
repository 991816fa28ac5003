/*
 * Builds the three shared borders once, when the class loads: an empty 4-pixel margin, a line in
 * Metal's control shadow colour, and that line with 2 and 4-pixel padding inside it.
 */
package app.milerex;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The borders shared by the panels and windows.
 */
public class UiBorders {
	public static Border panelBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);
	public static Border contentBorder = BorderFactory.createLineBorder(MetalLookAndFeel.getControlShadow());
	public static Border statusBorder = BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(MetalLookAndFeel.getControlShadow()), BorderFactory.createEmptyBorder(2, 4, 2, 4));
}
