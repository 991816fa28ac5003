package app.milerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Draws the samples of a plot as a green polyline on black. Horizontal position is x times the X
 * scale, vertical position value times the Y scale above the zero line.
 */
@SuppressWarnings("serial")
final class PlotPanel extends JPanel {

	private static final int MARGIN = 20;
	private Vector<PlotSample> samples = new Vector<PlotSample>();
	private float xScale = 0.02f;
	private float yScale = 0.2f;
	private float xMin, xMax, vMin, vMax;

	PlotPanel() {
		setBackground(Color.black);
		setOpaque(true);
	}

	public final void setXScale(float s) {
		xScale = s;
		updateSize();
	}

	public final void setYScale(float s) {
		yScale = s;
		updateSize();
	}

	public final synchronized void addSample(PlotSample s) {
		if (samples.isEmpty()) {
			xMin = xMax = s.x;
		}
		xMin = Math.min(xMin, s.x);
		xMax = Math.max(xMax, s.x);
		vMin = Math.min(vMin, s.value);
		vMax = Math.max(vMax, s.value);
		samples.add(s);
		updateSize();
	}

	// preferred size covers all samples, so the scroll pane can scroll to them
	public final void updateSize() {
		int w = (int) ((xMax - xMin) * xScale) + 2 * MARGIN;
		int h = (int) ((vMax - vMin) * yScale) + 2 * MARGIN;
		setPreferredSize(new Dimension(w, h));
		revalidate();
		repaint();
	}

	@Override
	protected final synchronized void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int zero = MARGIN + (int) (vMax * yScale);
		g2.setColor(Color.darkGray);
		g2.drawLine(0, zero, getWidth(), zero);
		g2.setColor(Color.green);
		int px = 0, py = 0;
		for (int i = 0; i < samples.size(); i++) {
			PlotSample s = samples.get(i);
			int x = MARGIN + (int) ((s.x - xMin) * xScale);
			int y = zero - (int) (s.value * yScale);
			if (i > 0) g2.drawLine(px, py, x, y);
			g2.fillOval(x - 2, y - 2, 4, 4);
			px = x;
			py = y;
		}
	}
}
