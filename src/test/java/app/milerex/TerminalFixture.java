package app.milerex;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import de.melrotec.rp6loader.Init;

/**
 * The running program for the terminal tests: the GUI started as Init starts it (once per JVM),
 * its serial driver opened on one end of a socat pseudo-terminal pair; the tests play the robot
 * on the other end.
 */
final class TerminalFixture {

	static File dir;
	static String port;
	static OutputStream robot;
	private static final ByteArrayOutputStream fromPc = new ByteArrayOutputStream();
	private static Process socat;

	static synchronized void start() throws Exception {
		if (socat == null) {
			dir = Files.createTempDirectory("terminal").toFile();
			// a name of its own: the serial library locks ports by name for the whole machine
			port = dir + "/ttyT" + System.nanoTime() % 100000;
			String far = dir + "/ttyRobot";
			socat = TestPorts.socat(port, far);
			TestPorts.startProgram(dir);
			robot = new FileOutputStream(far);
			final InputStream in = new FileInputStream(far);
			Thread reader = new Thread() {
				public void run() {
					try {
						for (int b; (b = in.read()) >= 0;) synchronized (fromPc) { fromPc.write(b); }
					} catch (Exception e) {
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
		}
		openPort();
	}

	static void openPort() throws Exception {
		if (App.serialDriver.isOpen()) App.serialDriver.close();
		App.serialDriver.open(port, App.lowBaud);
		Thread.sleep(200);
		sent();
	}

	/**
	 * What the robot sends to the PC, once the parser has shown the earlier text: its 250 ms flush
	 * of unterminated text would otherwise split a frame that arrives just then.
	 */
	static void robotSends(String s) throws Exception {
		java.lang.reflect.Field source = ToolsPanel.class.getDeclaredField("parser");
		source.setAccessible(true);
		final DisplayParser parser = (DisplayParser) source.get(App.toolsPanel);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !parser.pendingTimer.isRunning();
			}
		});
		robot.write(s.getBytes("ISO-8859-1"));
		robot.flush();
	}

	/** What the PC sent to the robot since the last call: waits up to 3 s for a first byte, then until 300 ms bring no more. */
	static String sent() throws Exception {
		for (int i = 0; i < 60 && fromPc.size() == 0; i++) Thread.sleep(50);
		for (int size = -1; size != fromPc.size();) {
			size = fromPc.size();
			Thread.sleep(300);
		}
		synchronized (fromPc) {
			String s = fromPc.toString("ISO-8859-1");
			fromPc.reset();
			return s;
		}
	}

	/** Waits up to 5 s for the condition, checked on the event thread. */
	static boolean await(final Callable<Boolean> c) throws Exception {
		final boolean[] r = new boolean[1];
		for (int i = 0; i < 100; i++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try { r[0] = c.call(); } catch (Exception e) { r[0] = false; }
				}
			});
			if (r[0]) return true;
			Thread.sleep(50);
		}
		return false;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** The first component of the type in the tree, or null. */
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) {
			T t = find(k, type);
			if (t != null) return t;
		}
		return null;
	}
}
