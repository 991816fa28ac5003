package app.milerex;

import static app.milerex.StartTest.menuItem;
import static app.milerex.StartTest.read;
import static app.milerex.StartTest.showing;
import static app.milerex.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import de.melrotec.rp6loader.Init;

/**
 * Main window jobs (issue 9): preferences, Log tab, Help menu, tab keys, exception window, exit
 * and the start switches.
 */
public class MainWindowTest {
	@BeforeClass
	public static void start() throws Exception {
		StartTest.startOnce();
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static PreferencesDialog showPreferences() throws Exception {
		onEdt(() -> menuItem("main.m2_prefs").doClick());
		return showing(PreferencesDialog.class);
	}

	static void press(PreferencesDialog prefs, String command) throws Exception {
		onEdt(() -> prefs.actionPerformed(new ActionEvent(prefs, ActionEvent.ACTION_PERFORMED, command)));
	}

	static void loadConfig() throws Exception {
		Method load = App.class.getDeclaredMethod("loadConfig");
		load.setAccessible(true);
		load.invoke(null);
	}

	/** Closes the message dialogs App posted and returns their messages. */
	static List<Object> closeMessageDialogs() throws Exception {
		Thread.sleep(300);
		List<Object> messages = new ArrayList<Object>();
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && StartTest.find((JDialog) w, JOptionPane.class) != null) {
					messages.add(StartTest.find((JDialog) w, JOptionPane.class).getMessage());
					w.dispose();
				}
		});
		return messages;
	}

	@Test
	public void preferencesAreStoredAndReadBackOnTheNextLoad() throws Exception {
		PreferencesDialog prefs = showPreferences();
		onEdt(() -> {
			try {
				((OptionCheckBox) field(prefs, "forceLowSpeedBox")).setSelected(true);
				((JTextField) field(prefs, "timeoutField")).setText("5000");
				((JComboBox) field(prefs, "lineEndCombo")).setSelectedItem("CR");
				((JComboBox) field(prefs, "themeCombo")).setSelectedItem("Light-Blue/Black");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		press(prefs, "OK");
		assertFalse(prefs.isVisible());
		ConfigFile saved = new ConfigFile();
		saved.loadFile(new File(StartTest.dir, "config/rp6loader.cfg"));
		assertEquals("true", saved.getProperty("BootLoader.forceLowSpeed"));
		assertEquals("5000", saved.getProperty("BootLoader.timeout"));
		assertEquals("CR", saved.getProperty("BootLoader.sendOnEnter"));
		assertEquals("Light-Blue/Black", saved.getProperty("BootLoader.terminalTheme"));

		App.forceLowSpeed = false;
		App.timeout = 3000;
		App.sendOnEnter = "LF";
		loadConfig();
		assertTrue(App.forceLowSpeed);
		assertEquals(5000, App.timeout);
		assertEquals("CR", App.sendOnEnter);

		App.forceLowSpeed = false;
		App.sendOnEnter = "LF";
		App.terminalTheme = "Black/White (Standard)";
		onEdt(() -> App.serialTerminalPanel.setTheme(App.terminalTheme));
		press(prefs, "CANCEL");
		App.saveConfig();
	}

	@Test
	public void timeoutOutsideOneToTenSecondsIsRejectedAndBoundsSurviveReload() throws Exception {
		PreferencesDialog prefs = showPreferences();
		JTextField field = (JTextField) field(prefs, "timeoutField");
		for (String value : new String[] {"1000", "10000"}) {
			field.setText(value);
			press(prefs, "APPLY");
			App.timeout = 3000;
			loadConfig();
			assertEquals(Integer.parseInt(value), App.timeout);
		}
		for (String value : new String[] {"999", "10001", "abc"}) {
			field.setText(value);
			press(prefs, "OK");
			assertEquals(10000, App.timeout);
			assertEquals(Arrays.asList(App.messages.getString("prefs.wrongNumber")), closeMessageDialogs());
		}
		field.setText("3000");
		press(prefs, "OK");
	}

	@Test
	public void saveLogWritesTheLogTabTextAndClearLogEmptiesTheTab() throws Exception {
		File saved = new File(StartTest.dir, "saved.log");
		App.statusLog.logLine("line before Save Log");
		SwingUtilities.invokeLater(() -> menuItem("main.m2_saveL").doClick());
		waitFor(() -> showing(JDialog.class) != null && StartTest.find(showing(JDialog.class), JFileChooser.class) != null);
		JFileChooser chooser = StartTest.find(showing(JDialog.class), JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
		});
		waitFor(() -> saved.length() > 0);
		String text = read(saved);
		assertTrue(text.contains("line before Save Log") && text.contains("SAVE_LOG"));

		String[] afterClear = new String[1];
		onEdt(() -> {
			menuItem("main.m2_clearL").doClick();
			afterClear[0] = App.programTerminal.getPane().getText();
		});
		assertEquals("", afterClear[0]);
		assertTrue(read(new File(StartTest.dir, "logs/robotloader_logfile.log")).contains("RobotLoader is ready to go."));
	}

	@Test
	public void aboutHelpAndFunctionKeysShowTheirWindowAndTabs() throws Exception {
		onEdt(() -> menuItem("main.m4_about").doClick());
		AboutFrame about = showing(AboutFrame.class);
		assertEquals(App.messages.getString("about.title"), about.getTitle());
		onEdt(() -> about.setVisible(false));

		onEdt(() -> menuItem("main.m4_help").doClick());
		assertEquals(Arrays.asList(App.messages.getString("no.help")), closeMessageDialogs());

		JTabbedPane tabs = StartTest.find(App.mainFrame.getContentPane(), JTabbedPane.class);
		JMenu windowMenu = App.mainFrame.getJMenuBar().getMenu(2);
		int[] keys = {KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7};
		String[] tabKeys = {"loader", "hex", "terminal", "diagnostics", "netterminal", "log"};
		for (int k = 0; k < keys.length; k++) {
			KeyStroke key = KeyStroke.getKeyStroke(keys[k], 0);
			JMenuItem item = null;
			for (int i = 0; i < windowMenu.getItemCount(); i++)
				if (windowMenu.getItem(i) != null && key.equals(windowMenu.getItem(i).getAccelerator()))
					item = windowMenu.getItem(i);
			JMenuItem found = item;
			onEdt(() -> found.doClick());
			assertEquals(App.messages.getString("main.tabs." + tabKeys[k]), tabs.getTitleAt(tabs.getSelectedIndex()));
		}
	}

	@Test
	public void inputDialogClosedByItsCloseBoxGivesNull() throws Exception {
		String[] input = {"not returned"};
		Thread prompt = new Thread(() -> input[0] = App.promptInput("Name:", "Input"));
		prompt.start();
		waitFor(() -> showing(JDialog.class) != null && StartTest.find(showing(JDialog.class), JOptionPane.class) != null);
		JDialog dialog = showing(JDialog.class);
		onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		prompt.join(10000);
		assertNull(input[0]);
	}

	@Test
	public void reportedExceptionOpensExceptionWindowAndIgnoreHidesIt() throws Exception {
		App.statusLog.logException(new IllegalStateException("test"), "Unexpected test failure");
		waitFor(() -> showing(ExceptionDialog.class) != null);
		ExceptionDialog window = showing(ExceptionDialog.class);
		onEdt(() -> {
			try {
				((JButton) field(window, "ignoreButton")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertFalse(window.isVisible());
	}

	/** Runs the program in its own JVM on a new config folder, checks that it ended with 0 and returns the folder. */
	static File runToEnd(Class<?> program, String... switches) throws Exception {
		File dir = StartTest.newConfigDir();
		String[] args = Arrays.copyOf(switches, switches.length + 2);
		args[switches.length] = "-configdir=" + new File(dir, "config");
		args[switches.length + 1] = "-logdir=" + new File(dir, "logs");
		Process p = StartTest.runJava(new File(dir, "out.txt"), program.getName(), args);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(read(new File(dir, "out.txt")), 0, p.exitValue());
		return dir;
	}

	@Test
	public void exitSavesTheConfigFilesAndTheLastLogLine() throws Exception {
		File dir = runToEnd(MainWindowTest.class);
		assertTrue(read(new File(dir, "config/rp6loader.cfg")).contains("BootLoader.timeout=7777"));
		assertTrue(read(new File(dir, "config/files.cfg")).contains("DO NOT EDIT"));
		assertTrue(read(new File(dir, "config/files_net.cfg")).contains("DO NOT EDIT"));
		assertTrue(read(new File(dir, "logs/robotloader_logfile.log")).contains("Program terminated!"));
	}

	@Test
	public void guiSwitchAfterCommandSwitchStartsTheMainWindowAndCloseBoxSaves() throws Exception {
		File dir = runToEnd(MainWindowTest.class, "-c", "-gui");
		assertTrue(read(new File(dir, "config/rp6loader.cfg")).contains("BootLoader.timeout=7777"));
		assertTrue(read(new File(dir, "logs/robotloader_logfile.log")).contains("Program terminated!"));
	}

	@Test
	public void windowMenuTabItemsWorkWithNetworkFeaturesOff() throws Exception {
		runToEnd(NetworkOff.class);
	}

	@Test
	public void titleBarSizeIsComputedWithoutOwnerAndBeforeTheWindowIsShown() throws Exception {
		onEdt(() -> {
			JFrame frame = new JFrame("Title");
			TitleBar bar = new TitleBar();
			frame.getContentPane().add(bar);
			TitleLayout layout = new TitleLayout(bar);
			Dimension noOwner = layout.preferredLayoutSize(bar);
			bar.owner = frame;
			assertEquals(noOwner, layout.preferredLayoutSize(bar));
			assertTrue(noOwner.height > 10);
			frame.dispose();
		});
	}

	/** Program run by the network-off test: clicks each Window menu tab item (F2..F7), exits 1 if one throws. */
	public static class NetworkOff {
		public static void main(String[] args) throws Exception {
			App.networkEnabled = false;
			Init.main(args);
			waitFor(() -> App.mainFrame != null && App.mainFrame.isShowing());
			JMenu windowMenu = App.mainFrame.getJMenuBar().getMenu(2);
			try {
				for (int i = 0; i < windowMenu.getItemCount(); i++)
					if (windowMenu.getItem(i) != null && windowMenu.getItem(i).getActionCommand().startsWith("SHOW_"))
						onEdt(windowMenu.getItem(i)::doClick);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			System.exit(0);
		}
	}

	/** Program run by the exit tests: starts, changes the timeout, then leaves. */
	public static void main(String[] args) throws Exception {
		Init.main(args);
		long end = System.currentTimeMillis() + 30000;
		while (App.mainFrame == null || !App.mainFrame.isShowing())
			if (System.currentTimeMillis() > end)
				System.exit(3);
			else
				Thread.sleep(100);
		App.timeout = 7777;
		// the -gui run leaves through the window's close box, the other through File > Exit
		if (Arrays.asList(args).contains("-gui"))
			SwingUtilities.invokeLater(() -> App.mainFrame.dispatchEvent(new WindowEvent(App.mainFrame, WindowEvent.WINDOW_CLOSING)));
		else
			SwingUtilities.invokeLater(() -> menuItem("main.m1_exit").doClick());
	}
}
