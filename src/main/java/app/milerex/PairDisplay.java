/*
 * Keeps two ints from the parser and paints them centered in the left and right halves of a black
 * panel, split by a gray line; the display's data text becomes "first / second" once the second
 * value arrives.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Display window for a pair of integer values, drawn as two numbers side by side.
 */
@SuppressWarnings("serial")
public final class PairDisplay extends DisplayFrame {

	private int first;
	private int second;

	public PairDisplay(int id, String name, Object firstArg, Object secondArg, Object thirdArg) {
		super(id, name, firstArg, secondArg, thirdArg);
		defaultTitle = "Pair Display";
		setTitle(defaultTitle + " - " + getName());
		setSize(300, 100);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JPanel() {
			public void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(Color.black);
				g2.fillRect(0, 0, getWidth(), getHeight());
				// Font size is half the panel height but at least 8, so a 60 px high panel draws
				// 30 point digits.
				g2.setFont(new Font("SansSerif", Font.PLAIN, Math.max(8, getHeight() / 2)));
				g2.setColor(Color.white);
				int w = getWidth() / 2;
				// Adding a third of the ascent lowers the baseline so the digits sit roughly
				// centered vertically.
				int y = getHeight() / 2 + g2.getFontMetrics().getAscent() / 3;
				String a = String.valueOf(first), b = String.valueOf(second);
				// Each number is centered in its half: with width 300, w is 150, so the first
				// string is centered at x 75 and the second at 225.
				g2.drawString(a, w / 2 - g2.getFontMetrics().stringWidth(a) / 2, y);
				g2.drawString(b, w + w / 2 - g2.getFontMetrics().stringWidth(b) / 2, y);
				g2.setColor(Color.gray);
				g2.drawLine(w, 4, w, getHeight() - 4);
			}
		}, BorderLayout.CENTER);
	}

	public final void setFirstValue(int v) {
		first = v;
	}

	// the parser always sets the first value before the second, so the data changes once per frame
	public final void setSecondValue(int v) {
		second = v;
		setData(first + " / " + second);
	}
}
