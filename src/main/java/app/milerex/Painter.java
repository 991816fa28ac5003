package app.milerex;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints a pattern into a rectangle of a component.
 */
public abstract class Painter {
	public abstract void paint(Component component, Graphics g, Rectangle r);
}
