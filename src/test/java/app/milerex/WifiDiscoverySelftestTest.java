package app.milerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SerialBoard;
import standin.WifiModule;

/**
 * Settings > Discover WIFI Devices and WIFI AUTO CONFIG + TEST (issue 8), run from the main menu
 * against the network stand-in (127.0.0.1) and the serial stand-in board with its WiFi module.
 */
public class WifiDiscoverySelftestTest {
	static Process socat;
	static SerialBoard board;
	WifiModule module;
	int port;

	@BeforeClass
	public static void startBoard() throws Exception {
		File dir = Files.createTempDirectory("selftest").toFile();
		// A unique near name for each run, since RXTX locks ports by base name.
		String near = dir + "/ttySelftest" + System.nanoTime() % 100000, far = dir + "/ttyBoard";
		socat = TestPorts.socat(near, far);
		if (App.mainFrame == null)
			StartTest.startOnce();
		board = new SerialBoard(far);
		board.id = 10;
		board.wifiHeader = true;
		board.start();
		// REFRESH comes first so the combo lists the new pty before it is selected.
		SwingUtilities.invokeAndWait(() -> {
			App.fileListPanel.actionPerformed(new ActionEvent(App.fileListPanel, 0, "REFRESH"));
			App.fileListPanel.getPortCombo().setSelectedItem(near);
		});
		if (App.serialDriver.isOpen())
			App.serialDriver.close();
	}

	@AfterClass
	public static void stopBoard() {
		if (App.serialDriver.isOpen())
			App.serialDriver.close();
		board.stop();
		socat.destroy();
	}

	@Before
	public void startModule() throws Exception {
		// A new port for each test lets row find this module's entry by its port column.
		port = NetworkLoaderTest.freePort();
		module = new WifiModule(port);
		module.start();
	}

	@After
	public void stopModule() throws Exception {
		App.wifiConnection.disconnect();
		module.stop();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					w.dispose();
		});
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 90 s deadline, polled every 100 ms; a condition already true never fails.
		long end = System.currentTimeMillis() + 90000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	static void menu(String command) throws Exception {
		SwingUtilities.invokeAndWait(() -> App.mainFrame.actionPerformed(new ActionEvent(App.mainFrame, 0, command)));
	}

	@Test
	public void discoveryListsTheHeardModuleAndAddsItToTheConnectionList() throws Exception {
		menu("DISCOVER");
		DeviceDiscoveryFrame dc = App.discoveryFrame;
		try {
			// Waits for a row whose port column holds this test's port; the later checks read that
			// row.
			waitFor(() -> row(dc) >= 0);
			assertEquals("WiFly-Robot", dc.model.getValueAt(row(dc), 0));
			assertEquals("127.0.0.1", dc.model.getValueAt(row(dc), 1));
			assertEquals("-45 dBm", dc.model.getValueAt(row(dc), 3));
			// Only the first 26 characters of the module's version string are expected in the
			// version column.
			assertEquals(WifiModule.VERSION.substring(0, 26), dc.model.getValueAt(row(dc), 4));
			SwingUtilities.invokeAndWait(() -> {
				dc.table.setRowSelectionInterval(row(dc), row(dc));
				dc.actionPerformed(new ActionEvent(dc, 0, "ADD_DEVICE"));
			});
			JList list = (JList) NetworkLoaderTest.field(App.netFileListPanel, "connectionList");
			// Adding selects the new ip:port entry in the network connection list.
			assertEquals("127.0.0.1:" + port, list.getSelectedValue());
		} finally {
			SwingUtilities.invokeAndWait(() -> dc.setVisible(false));
		}
	}

	int row(DeviceDiscoveryFrame dc) {
		for (int i = 0; i < dc.model.getRowCount(); i++)
			if (Integer.valueOf(port).equals(dc.model.getValueAt(i, 2)))
				return i;
		return -1;
	}

	@Test
	public void selftestPassesWithinTheRssiLimitAndFailsBelowIt() throws Exception {
		WifiConfigFrame cfg = App.wifiPanel;
		cfg.selftestTestMode = 1;		// at home, user RSSI
		cfg.selftestFixedIp = "127.0.0.1";
		cfg.selftestFirmwareMode = 1;	// no firmware update
		cfg.localPortField.setText("" + port);
		menu("WIFI_SELFTEST_DIAG");
		SelftestFrame sidebar = App.selftestFrame;
		assertTrue(sidebar.isShowing());
		// Five below RSSI_LIMIT the self test passes; five above it, it fails.
		module.setRssi(SelftestFrame.RSSI_LIMIT - 5);
		runTest(sidebar);
		assertEquals("PASS", sidebar.result);
		assertEquals("127.0.0.1", board.wifiModule.saved.get("ip adr"));
		assertEquals("" + port, board.wifiModule.saved.get("ip localport"));
		// The self test log is read from App.logDir under a fixed per-device name.
		String log = new String(Files.readAllBytes(new File(App.logDir, "test_00_06_66_12_34_56.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("SELFTEST RESULT: PASS"));
		module.setRssi(SelftestFrame.RSSI_LIMIT + 5);
		runTest(sidebar);
		assertEquals("FAIL", sidebar.result);
		assertEquals("FAIL", sidebar.resultLabel.getText());
		SwingUtilities.invokeAndWait(() -> sidebar.setVisible(false));
	}

	/**
	 * Fires START_TEST on the event thread and polls until running clears, before the result
	 * fields are read.
	 */
	static void runTest(SelftestFrame sidebar) throws Exception {
		SwingUtilities.invokeAndWait(() -> sidebar.actionPerformed(new ActionEvent(sidebar, 0, "START_TEST")));
		waitFor(() -> !sidebar.running);
		SwingUtilities.invokeAndWait(() -> {});	// the result label is set on the event thread
	}
}
