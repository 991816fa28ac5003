package app.milerex;

import static app.milerex.TerminalFixture.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The serial terminal tab as a user types into it, with the test as the robot on the pty. */
public class TerminalPanelTest {

	static JTextField input;
	static JTextPane output;

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		// the prompt field comes first, the input field beside it
		input = (JTextField) find(App.serialTerminalPanel, JTextField.class).getParent().getComponent(1);
		output = find(App.serialTerminalPanel, JTextPane.class);
	}

	@Before
	public void portOpen() throws Exception {
		App.sendOnEnter = "LF";
		if (!App.serialDriver.isOpen()) openPort();
	}

	static void type(final String text) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				input.setText(text);
				// Enter, handed to the field's key listeners as the focused field would
				KeyEvent enter = new KeyEvent(input, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n');
				for (KeyListener l : input.getKeyListeners()) l.keyTyped(enter);
			}
		});
	}

	static String shown() throws Exception {
		final String[] s = new String[1];
		onEdt(new Runnable() {
			public void run() {
				s[0] = output.getText();
			}
		});
		return s[0];
	}

	@Test
	public void typedTextGoesOutWithTheLineEnding() throws Exception {
		type("hello");
		assertEquals("hello\n", sent());
		App.sendOnEnter = "CR+LF";
		type("Hi");
		assertEquals("Hi\r\n", sent());
		assertTrue(shown().contains("# Hi"));
		type(".$$$");
		assertEquals("$$$", sent());
		assertTrue(shown().contains("Enter Command Mode..."));
	}

	@Test
	public void numbersCommandSendsBytes() throws Exception {
		type(".N0x44,077,255,#10");
		assertEquals("\u0044\u003f\u00ff\u0010\n", sent());
		assertTrue(shown().contains("TX: ->68 ->63 ->255 ->16"));
		type(".n256,-1");
		assertEquals("\u0000\u00ff\n", sent());
		assertTrue(shown().contains("Warning: One or more numbers are greater than 255!"));
		assertTrue(shown().contains("Warning: One or more numbers are negative!"));
		type(".n1, 2");
		assertEquals("", sent());
		assertTrue(shown().endsWith("ERROR: WRONG NUMBER FORMAT!"));
	}

	@Test
	public void closedPortGivesError223() throws Exception {
		App.serialDriver.close();
		App.serialDriver.open(dir + "/none", App.lowBaud);
		type("x");
		assertEquals(223, App.lastErrorCode);
		type(".n1");
		assertTrue(shown().endsWith("Error: Comport is not open!"));
		openPort();
		onEdt(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows())
					if (w.isShowing() && find(w, JOptionPane.class) != null) w.dispose();
			}
		});
	}

	@Test
	public void helpAndClear() throws Exception {
		type(".help");
		assertTrue(shown().contains("Terminal - HELP"));
		type(".clear");
		assertEquals("Terminal cleared!", shown().trim());
	}

	@Test
	public void saveTerminalWritesThePaneText() throws Exception {
		type("saved line");
		final File file = new File(dir, "terminal.txt");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				menuItem("SAVE_TERM").doClick();
			}
		});
		assertTrue(await(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					JFileChooser c = find(w, JFileChooser.class);
					if (w.isShowing() && c != null) {
						c.setSelectedFile(file);
						c.approveSelection();
						return true;
					}
				}
				return false;
			}
		}));
		assertTrue(await(new Callable<Boolean>() {
			public Boolean call() {
				return file.length() > 0;
			}
		}));
		assertEquals(shown(), new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset()));
		assertTrue(shown().contains("# saved line"));
		onEdt(new Runnable() {
			public void run() {
				menuItem("CLEAR_TERM").doClick();
			}
		});
		assertEquals("Terminal cleared!", shown().trim());
	}

	@Test
	public void detachAndReattach() throws Exception {
		final JTabbedPane tabs = (JTabbedPane) App.serialTerminalPanel.getParent();
		onEdt(new Runnable() {
			public void run() {
				menuItem("DETACH_TERM").doClick();
			}
		});
		Window w = SwingUtilities.getWindowAncestor(App.serialTerminalPanel);
		assertTrue(w instanceof TerminalWindow && w.isVisible());
		assertEquals(-1, tabs.indexOfComponent(App.serialTerminalPanel));
		onEdt(new Runnable() {
			public void run() {
				menuItem("REATTACH_TERM").doClick();
			}
		});
		assertSame(tabs, App.serialTerminalPanel.getParent());
		assertFalse(w.isVisible());
		assertNotNull(menuItem("DETACH_TERM"));
	}

	static JMenuItem menuItem(String command) {
		for (int i = 0; i < App.mainFrame.getJMenuBar().getMenuCount(); i++) {
			JMenu m = App.mainFrame.getJMenuBar().getMenu(i);
			for (Component c : m.getMenuComponents())
				if (c instanceof JMenuItem && command.equals(((JMenuItem) c).getActionCommand())
						&& (command.contains("TACH") || Arrays.asList(((JMenuItem) c).getActionListeners()).contains(App.serialTerminalPanel)))
					return (JMenuItem) c;
		}
		return null;
	}
}
