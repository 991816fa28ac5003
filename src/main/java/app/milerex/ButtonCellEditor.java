package app.milerex;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

// editor of the button column: hands the click to the button in the cell
@SuppressWarnings("serial")
final class ButtonCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private JButton button;

	@Override
	public final Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int col) {
		if (button != null) button.removeActionListener(this);
		button = (JButton) value;
		button.addActionListener(this);
		return button;
	}

	@Override
	public final Object getCellEditorValue() {
		return button;
	}

	// the button's own listeners do the work; editing ends after the click
	@Override
	public final void actionPerformed(ActionEvent e) {
		stopCellEditing();
	}
}
