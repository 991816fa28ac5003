/*
 * Starts the GUI program in this JVM against a temporary copy of config/ and checks its title,
 * tabs and logs, and runs -c mode in a child JVM to check its output and files. startOnce makes
 * the config copy, runs Init.main, then polls until the main frame shows and the splash is gone;
 * dir and started keep that start for reuse.
 */
package app.milerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.Test;

import de.melrotec.rp6loader.Init;

/**
 * The GUI start (issue 2) and the -c start. The started program is shared with MainWindowTest.
 */
public class StartTest {
	/** Folder of the program started by startOnce: config/ (its -configdir) and logs/ (its -logdir). */
	static File dir;
	/**
	 * The frame this class started; compared with App.mainFrame to tell whether the running
	 * program is still that one.
	 */
	private static MainFrame started;

	/** Starts the program, unless the one running is the one started here (other tests may start their own). */
	static synchronized void startOnce() throws Exception {
		if (dir != null && App.mainFrame == started)
			return;
		dir = newConfigDir();
		App.mainFrame = null;
		Init.main(new String[] {"-configdir=" + new File(dir, "config"), "-logdir=" + new File(dir, "logs")});
		// Waits until the new frame shows and the splash no longer does.
		waitFor(() -> App.mainFrame != null && App.mainFrame.isShowing() && !Init.getSplashWindow().isShowing());
		started = App.mainFrame;
	}

	/** A temp folder with a copy of config/ whose network entry points at 127.0.0.1. */
	static File newConfigDir() throws Exception {
		File tmp = Files.createTempDirectory("start").toFile();
		File config = new File(tmp, "config");
		config.mkdirs();
		// listFiles gives null when config/ is missing in the working directory; the loop guard
		// then copies nothing.
		File[] files = new File("config").listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].isFile())
				Files.copy(files[i].toPath(), new File(config, files[i].getName()).toPath());
		ConfigFile cfg = new ConfigFile();
		File loaderCfg = new File(config, "rp6loader.cfg");
		// Without a copied rp6loader.cfg the properties start empty, and store creates the file
		// with only the two entries below.
		if (loaderCfg.exists())
			cfg.loadFile(loaderCfg);
		cfg.setProperty("NetConnections.lastIP", "127.0.0.1:2000");
		// A value no default would give, so the start test can tell from App.timeout that this
		// copy was read.
		cfg.setProperty("BootLoader.timeout", "4321");
		java.io.FileOutputStream os = new java.io.FileOutputStream(loaderCfg);
		cfg.store(os, null);
		os.close();
		return tmp;
	}

	static Process runJava(File out, String mainClass, String... args) throws Exception {
		// Four fixed entries come before the args: java, -cp, the classpath and the main class.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = mainClass;
		System.arraycopy(args, 0, cmd, 4, args.length);
		// The child uses this JVM's java.home and classpath; its stderr is merged into stdout, and
		// both go to the out file.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Checked before the deadline, so a condition already true never fails; otherwise it polls
		// every 100 ms for 30 s.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	static <T> T find(Container c, Class<T> type) {
		// Depth first: each child is tested, then searched, before its next sibling; the container
		// c itself is never tested.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	/** The main menu item labelled by the given i18n key. */
	static JMenuItem menuItem(String key) {
		// Only direct items of each top menu are matched against the localised label; submenu
		// items are not reached.
		for (int m = 0; m < App.mainFrame.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = App.mainFrame.getJMenuBar().getMenu(m);
			for (int i = 0; i < menu.getItemCount(); i++)
				if (menu.getItem(i) != null && App.messages.getString(key).equals(menu.getItem(i).getText()))
					return menu.getItem(i);
		}
		throw new AssertionError("no menu item " + key);
	}

	@Test
	public void startShowsMainWindowWithAllTabsAndLogsToTabAndFile() throws Exception {
		startOnce();
		assertEquals(App.messages.getString("main.program_title"), App.mainFrame.getTitle());
		JTabbedPane tabs = find(App.mainFrame.getContentPane(), JTabbedPane.class);
		String[] keys = {"loader", "loader_net", "hex", "terminal", "netterminal", "diagnostics", "log"};
		assertEquals(keys.length, tabs.getTabCount());
		for (int i = 0; i < keys.length; i++)
			assertEquals(App.messages.getString("main.tabs." + keys[i]), tabs.getTitleAt(i));
		// lines of the App constructor, logged before the Log tab existed, and the last start line
		String logTab = App.programTerminal.getPane().getText();
		assertTrue(logTab.contains("Loading Configuration...") && logTab.contains("RobotLoader is ready to go."));
		String logFile = read(new File(dir, "logs/robotloader_logfile.log"));
		assertTrue(logFile.contains("Loading Configuration...") && logFile.contains("RobotLoader is ready to go."));
		// -configdir: the copied config was read; -logdir also moves the per-device logs
		assertEquals(4321, App.timeout);
		assertEquals(new File(dir, "logs").toString(), App.logDir);
	}

	@Test
	public void commandLineModePrintsToStdoutAndEnds() throws Exception {
		File tmp = Files.createTempDirectory("cmd").toFile();
		File out = new File(tmp, "out.txt");
		Process p = runJava(out, "de.melrotec.rp6loader.Init", "-c", "-d", "-configdir=" + tmp, "-logdir=" + tmp + "/logs");
		// The -c run must end by itself within 60 s.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String stdout = read(out);
		assertTrue(stdout, stdout.contains("COMMANDLINE MODE") && stdout.contains("WARNING: DEBUG MODE"));
		assertTrue(new File(tmp, "rp6loader.cfg").exists());
		// -logdir is given, but -c mode creates no logs folder, while the config file is written.
		assertFalse(new File(tmp, "logs").exists());
	}
}
