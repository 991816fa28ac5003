/*
 * Starts the program through TerminalFixture and writes two Intel hex files. It gives one file to
 * each loader's file list, then presses each loader's Show Hex button. The Hex tab's status line
 * and table must follow the last press.
 */
package app.milerex;

import static app.milerex.TerminalFixture.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/** The Hex tab shows the file of whichever loader chose one last (its "Show Hex" button). */
public class HexViewTest {

	@Test
	public void hexTabShowsTheFileChosenLast() throws Exception {
		start();
		// Counting the record lengths, serial.hex holds 0x10+0x05 = 21 bytes and net.hex holds
		// 0x10+0x10+0x08 = 40. Each file ends with the end-of-file record.
		final File serial = new File(dir, "serial.hex"), net = new File(dir, "net.hex");
		// "Hello, robot board!\0z" (21 bytes, the last one alone in its cell) and the 40 bytes 0x30..0x57
		Files.write(serial.toPath(), Arrays.asList(":1000000048656C6C6F2C20726F626F7420626F6138", ":05001000726421007A7A", ":00000001FF"));
		Files.write(net.toPath(), Arrays.asList(":10000000303132333435363738393A3B3C3D3E3F78",
				":10001000404142434445464748494A4B4C4D4E4F68", ":0800200050515253545556573C", ":00000001FF"));
		// The lists and combo boxes are Swing state, so they are changed on the event thread.
		onEdt(new Runnable() {
			public void run() {
				FileListPanel s = App.fileListPanel;
				choose(s.getCategoryCombo(), s.getHexNameLists(), s.getHexFileLists(), s.getCategoryIndices(), serial);
				MilerexPanel n = App.netFileListPanel;
				choose(n.getCategoryCombo(), n.getHexNameLists(), n.getHexFileLists(), n.getCategoryIndices(), net);
			}
		});
		showHex(App.fileListPanel, "Size: 21 bytes, CRC16: 0x8C34, Hexfile: serial.hex");
		JTable table = find(App.hexViewPanel, JTable.class);
		// 21 bytes at 16 per row need 2 rows. Net's 40 bytes need 3 rows, as checked below.
		assertEquals(2, table.getRowCount());
		String[] row0 = { "\\S:0000", "4865", "6C6C", "6F2C", "2072", "6F62", "6F74", "2062", "6F61", "Hello,.robot.boa" };
		// Cells past the 21st byte show FF, and '.' in the text column.
		String[] row1 = { "\\E:0010", "7264", "2100", "7AFF", "FFFF", "FFFF", "FFFF", "FFFF", "FFFF", "rd!.z..........." };
		for (int c = 0; c < 10; c++) {
			assertEquals(row0[c], table.getValueAt(0, c).toString());
			assertEquals(row1[c], table.getValueAt(1, c).toString());
		}
		showHex(App.netFileListPanel, "Size: 40 bytes, CRC16: 0x4763, Hexfile: net.hex");
		assertEquals(3, table.getRowCount());
		// Pressing serial again switches back, so the tab shows the latest press rather than the
		// first file loaded.
		showHex(App.fileListPanel, "Size: 21 bytes, CRC16: 0x8C34, Hexfile: serial.hex");
	}

	// one category holding the file, selected, as the loader's file list shows it
	static void choose(JComboBox combo, Vector names, Vector files, Vector indices, File f) {
		// The listeners are removed only around removeAllItems, so clearing the combo sends the
		// loader no item events.
		java.awt.event.ItemListener[] listeners = combo.getItemListeners();
		for (java.awt.event.ItemListener l : listeners) combo.removeItemListener(l);
		combo.removeAllItems();	// the lists of earlier tests go without the loader reacting
		for (java.awt.event.ItemListener l : listeners) combo.addItemListener(l);
		names.clear();
		files.clear();
		indices.clear();
		names.add(new Vector(Arrays.asList(f.getName())));
		files.add(new Vector(Arrays.asList(f)));
		indices.add(Integer.valueOf(0));
		// Adding to the now-empty combo selects "Test", and that selection event reaches the
		// restored listeners.
		combo.addItem("Test");
	}

	// the loader's "Show Hex" button, pressed while another tab is selected
	static void showHex(final JComponent loader, final String status) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				App.mainFrame.showPanel(App.serialTerminalPanel);
				button(loader, "SHOW_HEX").doClick();
			}
		});
		final JTextField label = find(App.hexViewPanel, JTextField.class);
		assertTrue(label.getText(), await(new Callable<Boolean>() {
			public Boolean call() {
				return status.equals(label.getText());
			}
		}));
	}

	/**
	 * Searches the component tree depth-first and returns the first button with this action
	 * command, or null if none has it.
	 */
	static AbstractButton button(Component c, String command) {
		if (c instanceof AbstractButton && command.equals(((AbstractButton) c).getActionCommand())) return (AbstractButton) c;
		if (c instanceof java.awt.Container) for (Component k : ((java.awt.Container) c).getComponents()) {
			AbstractButton b = button(k, command);
			if (b != null) return b;
		}
		return null;
	}
}
