package app.milerex;

import static app.milerex.TerminalFixture.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;

import org.junit.BeforeClass;
import org.junit.Test;

/** The robot's display frames (4-terminal.md section 5) arriving through the serial driver. */
public class DisplayParserTest {

	static final String DISPLAYS = "<%(CONNECT)%>\n<%(CREATE,1,Status,0,4,16)%>\n<%(CREATE,2,Battery,1,0,1023)%>\n"
			+ "<%(CREATE,3,Motors,2,0,0)%>\n<%(CREATE,4,Position,3,0,0)%>\n<%(CREATE,5,Light,4,0,0)%>\n<%(START)%>\n";
	static final String DATA = "<%(1,Running)%>\n<%(2,742)%>\n<%(3,120,-80)%>\n<%(4,15,30)%>\n<%(5,3,1,10,2,20)%>\nHello robot\n";

	static JTable table;

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		table = find(App.toolsPanel, JTable.class);
	}

	static String cell(int r, int c) {
		Object v = table.getValueAt(r, c);
		return v instanceof JButton ? ((JButton) v).getText() : String.valueOf(v);
	}

	static DisplayFrame window(String name) {
		for (Frame f : Frame.getFrames())
			if (f instanceof DisplayFrame && name.equals(f.getName()) && f.isDisplayable()) return (DisplayFrame) f;
		return null;
	}

	static boolean rows(final int n) throws Exception {
		return await(new Callable<Boolean>() {
			public Boolean call() {
				return table.getRowCount() == n && (n == 0 || !"0".equals(cell(n - 1, 1)));
			}
		});
	}

	@Test
	public void robotFramesCreateAndUpdateEachDisplayKind() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				App.serialTerminalPanel.actionPerformed(new ActionEvent(this, 0, "CLEAR_TERM"));
			}
		});
		robotSends(DISPLAYS + DATA);
		assertTrue(rows(5));
		String[][] expected = { { "Status", "Running", "Show Text Display" }, { "Battery", "742", "Show Digital Display" },
				{ "Motors", "120 / -80", "Show Pair Display" }, { "Position", "15,30", "Show Point Display" },
				{ "Light", "20.0", "Show Plotter Display" } };
		for (int r = 0; r < 5; r++)
			for (int c = 0; c < 3; c++) assertEquals(expected[r][c], cell(r, c));
		final JTextPane terminal = find(App.serialTerminalPanel, JTextPane.class);
		assertTrue(await(new Callable<Boolean>() {
			public Boolean call() {
				return terminal.getText().contains("Hello robot\n") && !terminal.getText().contains("<%(");
			}
		}));

		// the Diagnostics buttons open the windows; the text display shows its text at 16 pt
		onEdt(new Runnable() {
			public void run() {
				((JButton) table.getValueAt(0, 2)).doClick();
				((JButton) table.getValueAt(1, 2)).doClick();
			}
		});
		DisplayFrame text = window("Status");
		assertTrue(text.isVisible() && window("Battery").isVisible());
		assertEquals("Digital Display - Battery", window("Battery").getTitle());
		JTextPane pane = find(text, JTextPane.class);
		assertEquals("Running", pane.getText());
		assertEquals(16, StyleConstants.getFontSize(pane.getStyledDocument().getCharacterElement(0).getAttributes()));

		// the same list again keeps the windows; a frame for an unknown display closes them all
		robotSends(DISPLAYS + "<%(2,743)%>\n");
		assertTrue(await(new Callable<Boolean>() {
			public Boolean call() {
				return "743".equals(cell(1, 1));
			}
		}));
		assertSame(text, window("Status"));
		assertTrue(text.isVisible());
		robotSends("<%(9,1)%>\n");
		assertTrue(rows(0));
		assertFalse(text.isVisible() || window("Battery").isVisible());
	}

	@Test
	public void framingRules() throws Exception {
		robotSends(DISPLAYS + DATA);
		assertTrue(rows(5));
		// text before a frame is printed, control bytes as a box; CR+LF does not end a frame;
		// a plot frame with a wrong pair count is a bad frame
		robotSends("ab\u0001<%(2,5)%>\n<%(2,6)%>\r\n");
		final JTextPane terminal = find(App.serialTerminalPanel, JTextPane.class);
		assertTrue(await(new Callable<Boolean>() {
			public Boolean call() {
				return terminal.getText().contains("ab\u25a1") && terminal.getText().contains("<%(2,6)%>");
			}
		}));
		assertEquals("5", cell(1, 1));
		robotSends("<%(5,3,7,70)%>\n");
		assertTrue(rows(0));
		// a new list with another number of displays replaces the old one
		robotSends("<%(CONNECT)%>\n<%(CREATE,7,Speed,1,0,0)%>\n<%(START)%>\n<%(7,12)%>\n");
		assertTrue(rows(1));
		assertEquals("Speed", cell(0, 0));
		assertEquals("12", cell(0, 1));
	}
}
