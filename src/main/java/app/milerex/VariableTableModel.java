package app.milerex;

import javax.swing.JButton;
import javax.swing.table.DefaultTableModel;

// table model of the display table: name, value and a "Show" button per display
@SuppressWarnings("serial")
final class VariableTableModel extends DefaultTableModel {

	private static final String[] NAMES = { "Name", "Value", "Display" };

	// callers pass columns first, then rows
	VariableTableModel(int cols, int rows) {
		super(rows, cols);
	}

	@Override
	public final String getColumnName(int c) {
		return c < NAMES.length ? NAMES[c] : super.getColumnName(c);
	}

	// the button column gets the button editor, so its clicks reach the button
	@Override
	public final Class<?> getColumnClass(int c) {
		return c == 2 ? JButton.class : Object.class;
	}

	@Override
	public final boolean isCellEditable(int r, int c) {
		return c == 2;
	}
}
