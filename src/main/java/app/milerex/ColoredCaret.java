package app.milerex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

/**
 * Caret painted as a bar in its own colour.
 */
public final class ColoredCaret extends DefaultCaret {

	private Color color = Color.WHITE;

	public ColoredCaret() {
		super();
		setBlinkRate(500);
	}

	// may be called before the caret is installed in a component
	public final void setColor(Color c) {
		color = c;
		repaint();
	}

	public final void paint(Graphics g) {
		JTextComponent comp = getComponent();
		if (comp == null || !isVisible()) return;
		try {
			Rectangle r = comp.modelToView(getDot());
			if (r == null) return;
			g.setColor(color);
			g.fillRect(r.x, r.y, 2, r.height);
		} catch (Exception e) {
		}
	}
}
