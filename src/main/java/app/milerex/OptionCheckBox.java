package app.milerex;

import java.awt.Color;

import javax.swing.JCheckBox;

/**
 * Check box for options (style 1) and for state indicators (style 0), which show their state
 * by colour and are not meant to be clicked by the user.
 */
public class OptionCheckBox extends JCheckBox {
	private int style;

	public OptionCheckBox(boolean selected, String text, int style) {
		super(text, selected);
		this.style = style;
		refresh();
	}

	/**
	 * Re-applies the look after the state or the border was changed.
	 */
	public void refresh() {
		if (style == 0) {
			setForeground(isSelected() ? new Color(0, 160, 0) : Color.GRAY);
		}
		revalidate();
		repaint();
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);
		if (style == 0) {
			refresh();
		}
	}
}
