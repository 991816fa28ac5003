/*
 * Each cell reuses the inherited renderer with the cell's text, then a fixed font and fixed
 * colours are set over it, so one component draws every cell.
 */
package app.milerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

// renders the hex view's cells in the table's look; start and end addresses in yellow
@SuppressWarnings("serial")
final class HexCellRenderer extends DefaultTableCellRenderer {

	private Font font = new Font("Courier", Font.PLAIN, 12);
	private Color background = new Color(25, 50, 100);

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int col) {
		// A null value becomes an empty string, so the prefix checks below cannot fail and such a
		// cell draws white.
		String text = value == null ? "" : value.toString();
		// Passing false for selected and focus keeps the selection and focus highlights off every
		// cell.
		super.getTableCellRendererComponent(table, text, false, false, row, col);
		setFont(font);
		setBackground(background);
		setForeground(text.startsWith("\\S:") || text.startsWith("\\E:") ? Color.YELLOW : Color.WHITE);
		return this;
	}
}
