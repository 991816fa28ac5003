package de.melrotec.plaf.rp6loader;

import javax.swing.plaf.metal.MetalLookAndFeel;

import app.milerex.UiBorders;

/**
 * The program's look and feel: Metal with the program's borders.
 */
public class RP6LookAndFeel extends MetalLookAndFeel {
	private static UiBorders borders;

	public static void setBorders(UiBorders uiBorders) {
		borders = uiBorders;
	}
}
