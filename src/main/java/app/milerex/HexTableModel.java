package app.milerex;

import javax.swing.table.DefaultTableModel;

// table model of the hex view: address, eight cells of two bytes, ASCII
@SuppressWarnings("serial")
final class HexTableModel extends DefaultTableModel {

	private static final String[] NAMES = { "Addr", "00", "02", "04", "06", "08", "0A", "0C", "0E", "ASCII" };

	// callers pass columns first, then rows
	HexTableModel(int cols, int rows) {
		super(rows, cols);
	}

	@Override
	public final String getColumnName(int c) {
		return c < NAMES.length ? NAMES[c] : super.getColumnName(c);
	}

	@Override
	public final boolean isCellEditable(int r, int c) {
		return false;
	}
}
