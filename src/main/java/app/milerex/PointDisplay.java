/*
 * Holds the latest point and a range, starting at 100, that only grows; the panel maps that range
 * to the distance from the centre to 10 px short of the edge, draws the point as a green dot over
 * gray axes and writes the data text at the bottom left.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Display window for one (x,y) point, drawn as a dot on an x/y field whose range grows to hold
 * every point seen.
 */
@SuppressWarnings("serial")
public final class PointDisplay extends DisplayFrame {

	private PlotSample point = new PlotSample(0, 0);
	private float range = 100;

	public PointDisplay(int id, String name, Object firstArg, Object secondArg, Object thirdArg) {
		super(id, name, firstArg, secondArg, thirdArg);
		defaultTitle = "Point Display";
		setTitle(defaultTitle + " - " + getName());
		setSize(300, 300);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JPanel() {
			public void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(Color.black);
				g2.fillRect(0, 0, getWidth(), getHeight());
				int cx = getWidth() / 2, cy = getHeight() / 2;
				g2.setColor(Color.darkGray);
				g2.drawLine(0, cy, getWidth(), cy);
				g2.drawLine(cx, 0, cx, getHeight());
				// Example: panel width 300 gives cx 150; with range 100, x 50 maps to 150 + 50 *
				// 140 / 100 = 220. Values grow upward, hence the minus for y.
				int x = cx + (int) (point.x * (cx - 10) / range);
				int y = cy - (int) (point.value * (cy - 10) / range);
				g2.setColor(Color.green);
				g2.fillOval(x - 5, y - 5, 10, 10);
				g2.setColor(Color.white);
				g2.drawString(getData().toString(), 5, getHeight() - 5);
			}
		}, BorderLayout.CENTER);
	}

	public final void setPoint(PlotSample p) {
		point = p;
		// Range becomes the largest absolute coordinate seen, so a point at (-250, 30) raises it
		// to 250 and later points are drawn closer to the centre.
		range = Math.max(range, Math.max(Math.abs(p.x), Math.abs(p.value)));
		// Coordinates are truncated for the text, so 12.7, -3.9 shows as "12,-3".
		setData((int) p.x + "," + (int) p.value);
	}
}
