/*
 * Paints a bordered horizontal bar whose length is the value relative to scale, then an optional
 * centred text on top. The text is either the fixed label or the value with prefix and suffix, in
 * decimal or upper-case hex. setValue stores the value and repaints at once, while setMaxValue
 * only stores the scale, which takes effect on refreshScale, update or the next repaint.
 */
package app.milerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Horizontal bar meter. Mode 0 draws the bar in the bar colour, mode 2 in okColor or, in the
 * lower third of the scale, in dangerColor. With a segment gap set, the bar is split into
 * segments of segmentGap pixels by lines of segmentWidth pixels.
 */
public class BarMeter extends JPanel {
	int segmentWidth;
	int segmentGap;
	String label;
	int scale;
	Color okColor;
	Color dangerColor;
	private int value;
	private boolean showValue;
	private String prefix;
	private String suffix;
	private Color backgroundColor;
	private Color borderColor;
	private Color barColor;
	private Color barTopColor;
	private Color textColor;
	private int mode;
	private boolean hex;

	public BarMeter(int width, int height, int max, boolean showValue, String prefix, String suffix,
			Color background, Color border, Color bar, Color barTop, Color text, int mode, int hexFlag, Color ok) {
		// The value that fills the whole inner width; a scale of zero or less draws no bar at all.
		this.scale = max;
		this.showValue = showValue;
		this.prefix = prefix;
		this.suffix = suffix;
		this.backgroundColor = background;
		this.borderColor = border;
		this.barColor = bar;
		this.barTopColor = barTop;
		this.textColor = text;
		this.mode = mode;
		this.hex = hexFlag != 0;
		// dangerColor starts as the bar colour, so mode 2 uses the bar colour for the lower third
		// until the field is set.
		this.dangerColor = bar;
		this.okColor = ok;
		setPreferredSize(new Dimension(width, height));
		setOpaque(true);
	}

	public void setValue(int value) {
		this.value = value;
		repaint();
	}

	public void setMaxValue(int max) {
		this.scale = max;
	}

	public void refreshScale() {
		repaint();
	}

	public void update() {
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(backgroundColor);
		g.fillRect(0, 0, w, h);
		// The value is clamped to 0..scale and mapped onto the inner width w-2 in long arithmetic,
		// so value*(w-2) cannot overflow. Example: scale 1023, value 512, width 190 gives
		// 512*188/1023 = 94 pixels.
		int barWidth = scale > 0 ? (int) ((long) Math.max(0, Math.min(value, scale)) * (w - 2) / scale) : 0;
		Color color = barColor;
		if (mode == 2) {
			// value*3 < scale picks the lower third without a division: with scale 1023, value 340
			// gives 1020 and dangerColor, while 341 gives 1023 and okColor.
			color = value * 3 < scale ? dangerColor : okColor;
		}
		g.setColor(color);
		g.fillRect(1, 1, barWidth, h - 2);
		if (mode == 0 && barTopColor != null) {
			g.setColor(barTopColor);
			// The top band covers the upper third of the inner height over the same bar width.
			g.fillRect(1, 1, barWidth, (h - 2) / 3);
		}
		if (segmentGap > 0 && segmentWidth > 0) {
			g.setColor(backgroundColor);
			// Gaps start segmentGap pixels in and repeat every segmentGap+segmentWidth pixels,
			// painted in the background colour over the bar. With gap 4 and width 1 they fall at x
			// = 5, 10, 15 and so on while x < barWidth.
			for (int x = 1 + segmentGap; x < barWidth; x += segmentGap + segmentWidth) {
				g.fillRect(x, 1, segmentWidth, h - 2);
			}
		}
		g.setColor(borderColor);
		g.drawRect(0, 0, w - 1, h - 1);
		String text = label;
		if (showValue) {
			// With showValue set, the value text replaces any label.
			text = prefix + (hex ? Integer.toHexString(value).toUpperCase() : String.valueOf(value)) + suffix;
		}
		if (text != null) {
			g.setColor(textColor);
			FontMetrics fm = g.getFontMetrics();
			// Centres the text horizontally and puts the baseline so that ascent and descent are
			// balanced about the middle.
			g.drawString(text, (w - fm.stringWidth(text)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
		}
	}
}
