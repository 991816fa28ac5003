package app.milerex;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

// renders the display table: buttons as they are, all else as white text on the table's blue
@SuppressWarnings("serial")
final class CellRenderer extends DefaultTableCellRenderer {

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int col) {
		if (value instanceof Component) return (Component) value;
		super.getTableCellRendererComponent(table, value == null ? "" : value.toString(), false, false, row, col);
		setForeground(Color.white);
		setBackground(new Color(25, 50, 100));
		return this;
	}
}
