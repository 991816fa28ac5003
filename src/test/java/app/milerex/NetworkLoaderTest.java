package app.milerex;

import static app.milerex.StartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WifiModule;

/**
 * The network loader tab (issue 5) against the WiFi module stand-in on 127.0.0.1, each job through
 * MilerexPanel.actionPerformed with its command string.
 */
public class NetworkLoaderTest {
	/**
	 * Fetched once in start; every test and helper works on this same panel instance.
	 */
	static MilerexPanel panel;
	WifiModule module;
	String entry;

	@BeforeClass
	public static void start() throws Exception {
		// startOnce runs only when no main frame exists yet, so a test class that already started
		// the program in this JVM is reused.
		if (App.mainFrame == null)
			StartTest.startOnce();
		panel = App.netFileListPanel;
	}

	@Before
	public void startModule() throws Exception {
		int port = freePort();
		module = new WifiModule(port);
		module.boardId = boardId();
		module.start();
		entry = "127.0.0.1:" + port;
		// select adds the entry only if it is missing, so the entry list does not gain duplicates
		// across tests.
		select(entry);
		App.lastErrorCode = 0;
		SwingUtilities.invokeAndWait(() -> StartTest.find(panel, JTextArea.class).setText(""));	// no status of earlier tests
	}

	@After
	public void stopModule() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					w.dispose();
		});
		// Entering and leaving the panel's monitor blocks until any thread inside a
		// synchronized(panel) section has left it.
		synchronized (panel) {}	// a command still in runNetState would end by setting idle over Close's 6
		click("CLOSE");
		// The tests treat command 255 as the idle state of the panel.
		waitFor(() -> !WifiConnection.isConnected() && panel.command == 255);
		module.stop();
	}

	/**
	 * Binding port 0 lets the system choose a free port; the socket is closed again so the port
	 * can be handed on.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** The id of a board of config/boards.cfg whose memory ends above 0xFFFF. */
	static int boardId() {
		// Returns the first match in the map's iteration order; with no match the AssertionError
		// fails the test setup.
		for (Object o : App.boardsById.values())
			if (((BoardInfo) o).memEnd > 0xFFFF)
				return ((BoardInfo) o).id;
		throw new AssertionError("no board with memEnd > 0xFFFF");
	}

	static void select(String host) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (!panel.getConnectionNames().contains(host))
				panel.addConnectionEntry(host);
			panel.selectConnection(host);
		});
	}

	/**
	 * actionPerformed runs synchronously on the event thread, but the jobs it starts keep running
	 * after click returns, which is why the tests poll with waitFor.
	 */
	static void click(String command) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.actionPerformed(new ActionEvent(panel, 0, command)));
	}

	/**
	 * Status is the text of the first JTextArea found in the panel.
	 */
	static String status() {
		return StartTest.find(panel, JTextArea.class).getText();
	}

	/** A hex file of n bytes from address 0 (value i*7+3), in 16-byte records. */
	static File hexFile(int n, byte[] bytes) throws Exception {
		// Each line is ':' plus length, 16-bit address, type 00, data and checksum, so n must stay
		// at most 0x10000 and bytes must hold at least n entries. For n = 40 the records sit at 0,
		// 16 and 32 with lengths 16, 16 and 8. The byte at address 40 is 40*7+3 = 283, stored as
		// 0x1B.
		File f = File.createTempFile("net", ".hex");
		StringBuilder sb = new StringBuilder();
		for (int a = 0; a < n; a += 16) {
			int len = Math.min(16, n - a);
			// The checksum covers the length and both address bytes; type 00 adds nothing.
			int sum = len + (a >> 8) + (a & 255);
			sb.append(String.format(":%02X%04X00", len, a));
			for (int i = 0; i < len; i++) {
				bytes[a + i] = (byte) ((a + i) * 7 + 3);
				sb.append(String.format("%02X", bytes[a + i] & 255));
				sum += bytes[a + i] & 255;
			}
			// (-sum) & 255 makes all bytes of the record add up to 0 modulo 256.
			sb.append(String.format("%02X\n", (-sum) & 255));
		}
		// The end-of-file record.
		sb.append(":00000001FF\n");
		FileWriter w = new FileWriter(f);
		w.write(sb.toString());
		w.close();
		return f;
	}

	/** Puts the file into the current category of the hex list and selects it, as App.loadNetFileList does. */
	static void selectHex(File f) throws Exception {
		// Hex lists are indexed by category, so a category named "Test" is created first when none
		// exists.
		if (panel.getCategoryNames().size() == 0)
			clickAndAnswer("ADD_CAT", "Test");
		SwingUtilities.invokeAndWait(() -> {
			// Name and file are added at the same index of the parallel lists. The list shows the
			// names, and the new last entry is selected.
			int cat = panel.getCategoryCombo().getSelectedIndex();
			((Vector) panel.getHexNameLists().get(cat)).add(f.getName());
			((Vector) panel.getHexFileLists().get(cat)).add(f);
			panel.getHexList().setListData((Vector) panel.getHexNameLists().get(cat));
			panel.getHexList().setSelectedIndex(((Vector) panel.getHexFileLists().get(cat)).size() - 1);
		});
	}

	@Test
	public void removingTheFirstCategoryShowsTheCategoryThatMovesUp() throws Exception {
		clickAndAnswer("ADD_CAT", "Cat 1");
		clickAndAnswer("ADD_CAT", "Cat 2");
		SwingUtilities.invokeAndWait(() -> panel.getCategoryCombo().setSelectedIndex(1));
		File f = hexFile(16, new byte[16]);
		selectHex(f);
		SwingUtilities.invokeAndWait(() -> panel.getCategoryCombo().setSelectedIndex(0));
		// A null text makes clickAndAnswer answer the removal question with yes.
		clickAndAnswer("REM_CAT", null);
		// field returns the boxed value, which must equal Integer 0.
		assertEquals(0, field(panel, "currentCategory"));
		javax.swing.ListModel shown = panel.getHexList().getModel();
		assertTrue(shown.getSize() > 0 && f.getName().equals(shown.getElementAt(shown.getSize() - 1)));
	}

	@Test
	public void commandClickedDuringTheReadyWaitRunsAfterIt() throws Exception {
		// With this private flag set, onTaskSuccess acts as the end of an Upload+Start and waits
		// for READY.
		Field after = MilerexPanel.class.getDeclaredField("startAfterUpload");
		after.setAccessible(true);
		after.set(panel, true);
		panel.onTaskSuccess();	// as at the end of an Upload+Start upload: the READY wait starts
		waitFor(() -> status().equals("Wait for Ready..."));
		long t = System.currentTimeMillis();
		// START is clicked while the READY wait runs. The time check requires actionPerformed to
		// return within 2 s instead of blocking on that wait.
		click("START");
		assertTrue("the click waited for the READY wait", System.currentTimeMillis() - t < 2000);
		// Feeding [READY] ends the wait; the START clicked before it must then reach the module.
		panel.onData("[READY]\n");
		waitFor(() -> module.programStarted);
	}

	@Test
	public void connectShowsBoardFirmwareRssiMacAndOpensTheDeviceLog() throws Exception {
		click("CONNECT");
		waitFor(() -> status().contains("Mac Addr="));
		String board = ((BoardInfo) App.boardsById.get(module.boardId)).name;
		// Carriage returns are removed so only the line contents are compared: quoted board name,
		// firmware, RSSI and MAC address.
		assertTrue(status(), status().replace("\r", "").startsWith("Connected to:\n\"" + board + "\"\nFW Version: 2.1\nRSSI=(-45) dBm\nMac Addr=00:06:66:12:34:56"));
		// The device log is named after the MAC address with colons turned into underscores.
		assertTrue(new File(App.logDir, "test_00_06_66_12_34_56.log").exists());
	}

	@Test
	public void connectCompletesWithAMalformedRssiReply() throws Exception {
		module.rssiReply = "RSSI=?";
		BarMeter meter = (BarMeter) field(panel, "rssiMeter");
		// The label is cleared so that the wait below passes only once the meter has been set
		// again.
		meter.label = "";
		click("CONNECT");
		waitFor(() -> status().contains("Mac Addr="));
		assertTrue(status(), status().startsWith("Connected to:"));
		waitFor(() -> "-0dBm".equals(meter.label));	// the ID step goes on with RSSI 0
	}

	@Test
	public void uploadSendsEveryByteOfTheFileIncludingALast513thByte() throws Exception {
		File bad = File.createTempFile("bad", ".hex");
		Files.write(bad.toPath(), Arrays.asList(":10000000XYZ102030405060708090A0B0C0D0E0F78"));
		selectHex(bad);
		// The first file holds non-hex characters.
		click("UPLOAD");	// error 14, and the panel goes back to idle for the next command
		waitFor(() -> App.lastErrorCode == 14 && panel.command == 255);
		// 1025 bytes from 0x200 cover 0x200..0x600, which touches the 512-byte blocks at 0x200,
		// 0x400 and 0x600, hence 3 blocks.
		byte[] bytes = new byte[1025];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7 + 3);
		// TestHex.write places the data at 0x200; hexFile here always starts at address 0.
		selectHex(TestHex.write(File.createTempFile("net", ".hex"), 0x200, bytes));
		click("UPLOAD");
		waitFor(() -> status().startsWith("Task completed successfully!") && panel.command == 255);
		assertTrue(status(), status().contains("Size: 1025 bytes"));
		assertArrayEquals(bytes, module.memory(0x200, bytes.length));
		assertEquals(3, module.blocks.size());
	}

	@Test
	public void uploadAndStartWaitsForReadyThenStartsTheProgram() throws Exception {
		byte[] bytes = new byte[600];
		selectHex(hexFile(bytes.length, bytes));
		click("UPLOAD_START");
		waitFor(() -> module.programStarted && panel.command == 255);
		// After Upload+Start the status ends as exactly "Start!".
		assertEquals("Start!", status());
		assertArrayEquals(bytes, module.memory(0, bytes.length));
	}

	@Test
	public void eraseWritesFFOverTheWholeMemory() throws Exception {
		// A zero-filled block is set up before erasing, so the erase must overwrite existing data.
		module.blocks.put(0x1000, new byte[512]);
		click("ERASE");
		waitFor(() -> status().startsWith("Task completed successfully!") && panel.command == 255);
		// 0x3E000 / 512 = 496 blocks, so every block up to the memory end must have been written.
		assertEquals(0x3E000 / 512, module.blocks.size());
		for (byte b : module.memory(0, 0x3E000))
			assertEquals((byte) 0xFF, b);
	}

	@Test
	public void resetRestartsTheMicrocontroller() throws Exception {
		click("RESET");
		waitFor(() -> status().endsWith("OK!") && panel.command == 255);
		// the restarted bootloader hears no [WIFIBOOT_START] and runs the program
		waitFor(() -> module.programStarted);
	}

	@Test
	public void startRunsTheProgramAndTheNetworkTerminalTalksToIt() throws Exception {
		click("START");
		waitFor(() -> module.programStarted);
		waitFor(() -> terminalText().contains("Hello from the robot!"));
		// A typed '\n' makes the terminal send the text of the input field.
		JTextField input = (JTextField) field(App.netTerminalPanel, "inputField");
		SwingUtilities.invokeAndWait(() -> {
			input.setText("ping 42");
			App.netTerminalPanel.keyTyped(new KeyEvent(input, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
		});
		// the program echoes the line, which comes back after the "# ping 42" prompt line
		waitFor(() -> terminalText().indexOf("ping 42") != terminalText().lastIndexOf("ping 42"));
		SwingUtilities.invokeAndWait(() -> {
			input.setText(".$$$");
			App.netTerminalPanel.keyTyped(new KeyEvent(input, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
		});
		waitFor(() -> terminalText().contains("CMD"));
	}

	static String terminalText() throws Exception {
		return ((JTextPane) field(App.netTerminalPanel, "outputPane")).getText();
	}

	/**
	 * getDeclaredField looks only at the runtime class, so fields declared in a superclass are not
	 * found.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void rssiBoxReadsRssiMacAndVersion() throws Exception {
		module.setRssi(63);
		module.version = "wifly ver 2.36";	// matched in any case
		click("REFRESH_RSSI");
		waitFor(() -> status().contains("wifly ver"));
		// The whole status is compared: RSSI line, MAC line, then the version line.
		assertEquals("RSSI=(-63) dBm\nMac Addr=00:06:66:12:34:56\nwifly ver 2.36", status().replace("\r", ""));
	}

	@Test
	public void fileMenuOpenWifiConnectsAndCloseDisconnects() throws Exception {
		OptionCheckBox open = (OptionCheckBox) field(panel, "openCheckBox");
		// Each listener of the File menu item is called directly with an OPEN_WIFI event.
		for (java.awt.event.ActionListener l : openWifiItem().getActionListeners())
			SwingUtilities.invokeAndWait(() -> l.actionPerformed(new ActionEvent(openWifiItem(), 0, "OPEN_WIFI")));
		waitFor(() -> WifiConnection.isConnected() && open.isSelected());
		click("CLOSE");
		waitFor(() -> !WifiConnection.isConnected() && !open.isSelected() && panel.command == 255);
		assertEquals("Network connection closed.", status());
	}

	/**
	 * Reflection errors are wrapped in an AssertionError so that lambdas, which cannot throw
	 * checked exceptions, can call this.
	 */
	static javax.swing.JMenuItem openWifiItem() {
		try {
			return (javax.swing.JMenuItem) field(App.mainFrame, "openWifiItem");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks the command, which opens an input dialog, and answers it with the text (null: a question, answered yes). */
	static void clickAndAnswer(String command, String text) throws Exception {
		// invokeLater is needed because the dialog is modal: an invokeAndWait would block this
		// thread until the dialog closed, and it could never be answered.
		SwingUtilities.invokeLater(() -> panel.actionPerformed(new ActionEvent(panel, 0, command)));
		// When text is given, the wait also requires the dialog's text field to be present.
		waitFor(() -> StartTest.showing(JDialog.class) != null
				&& (text == null || StartTest.find(StartTest.showing(JDialog.class), JTextField.class) != null));
		JDialog dialog = StartTest.showing(JDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			if (text != null) StartTest.find(dialog, JTextField.class).setText(text);
			// Every button carrying the localized yes or OK label is clicked.
			for (JButton b : buttons(dialog, new ArrayList<JButton>()))
				if (App.messages.getString(text == null ? "dialog.yes" : "dialog.ok").equals(b.getText()))
					b.doClick();
		});
		waitFor(() -> !dialog.isShowing());
		// The empty runnable flushes the events queued by the dialog's close, so the panel has
		// finished updating before the caller checks.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Collects buttons depth-first into the given list and returns that same list.
	 */
	static List<JButton> buttons(Container c, List<JButton> list) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton)
				list.add((JButton) child);
			if (child instanceof Container)
				buttons((Container) child, list);
		}
		return list;
	}

	@Test
	public void connectionListAndUsbResetBoxAreSavedInTheLoaderConfig() throws Exception {
		clickAndAnswer("ADD_CONNECTION", "127.0.0.1:4711");
		assertTrue(panel.getConnectionNames().contains("127.0.0.1:4711"));
		select("127.0.0.1:4711");
		clickAndAnswer("RENAME_CONNECTION", "127.0.0.1:4712");
		assertTrue(panel.getConnectionNames().contains("127.0.0.1:4712"));
		assertFalse(panel.getConnectionNames().contains("127.0.0.1:4711"));
		select("127.0.0.1:4712");
		click("REMOVE_CONNECTION");
		assertFalse(panel.getConnectionNames().contains("127.0.0.1:4712"));
		OptionCheckBox usbReset = (OptionCheckBox) field(panel, "usbResetCheckBox");
		// The USBRESET command follows each change so that the panel reads the box. The config is
		// saved while the box is on, so the file must still say true after it is switched off.
		usbReset.setSelected(true);
		click("USBRESET");
		App.saveConfig();
		usbReset.setSelected(false);
		click("USBRESET");
		Properties saved = new Properties();
		saved.load(new FileInputStream(new File(App.configDir, "rp6loader.cfg")));
		assertEquals("true", saved.getProperty("BootLoader.useUSBReset"));
		assertEquals(panel.getConnectionNames().size() + "", saved.getProperty("NetConnections.num"));
		// The entry's saved key is its index in the connection list.
		assertEquals(entry, saved.getProperty("NetConnections." + panel.getConnectionNames().indexOf(entry)));
		assertFalse(saved.containsValue("127.0.0.1:4712"));
	}

	@Test
	public void hexListCategoriesAreSavedAndShowHexDataOpensTheHexTab() throws Exception {
		clickAndAnswer("ADD_CAT", "Net Cat");
		SwingUtilities.invokeAndWait(() -> panel.getCategoryCombo().setSelectedItem("Net Cat"));
		File first = hexFile(40, new byte[40]), second = hexFile(50, new byte[50]);
		selectHex(first);
		selectHex(second);
		// ITEM_UP moves the selected second file above the first, so the saved list holds second
		// at .0 and first at .1.
		click("ITEM_UP");
		assertEquals(second.getName(), panel.getHexList().getSelectedValue());
		click("SHOW_HEX");
		JTabbedPane tabs = StartTest.find(App.mainFrame.getContentPane(), JTabbedPane.class);
		assertEquals(App.hexViewPanel, tabs.getSelectedComponent());
		assertEquals(second, panel.getSelectedEntry().hexFile.file);
		Method save = App.class.getDeclaredMethod("saveNetFileList");
		save.setAccessible(true);
		save.invoke(null);
		Properties saved = new Properties();
		saved.load(new FileInputStream(new File(App.configDir, "files_net.cfg")));
		int cat = panel.getCategoryNames().indexOf("Net Cat");
		// The key prefix depends on the system; the test accepts LINUX and otherwise reads WIN.
		String os = saved.getProperty("Files.LINUX.cat." + cat) != null ? "LINUX" : "WIN";
		assertEquals("Net Cat", saved.getProperty("Files." + os + ".cat." + cat));
		assertEquals(second.getPath(), saved.getProperty("Files." + os + ".cat." + cat + ".list.0"));
		assertEquals(first.getPath(), saved.getProperty("Files." + os + ".cat." + cat + ".list.1"));
	}

	@Test
	public void hostThatDoesNotAnswerGivesAConnectionError() throws Exception {
		// The freshly freed port has nothing listening, so the connect must end with error 201.
		select("127.0.0.1:" + freePort());
		click("CONNECT");
		waitFor(() -> App.lastErrorCode == 201);
		assertFalse(WifiConnection.isConnected());
	}

	@Test
	public void moduleWithoutCommandModeEndsTheConnectAfterItsRetries() throws Exception {
		module.noCmd = true;
		click("CONNECT");
		// five "$$$" tries, then the link is closed and the panel idle again
		waitFor(() -> panel.command == 255 && !WifiConnection.isConnected());
	}

	@Test
	public void unknownBoardIdIsRefused() throws Exception {
		// 99 is not a board id of the config.
		module.boardId = 99;
		click("CONNECT");
		waitFor(() -> App.lastErrorCode == 4);
		assertTrue(status().endsWith("WRONG ID RECEIVED!"));
	}

	@Test
	public void imagePastTheMemoryEndIsRefused() throws Exception {
		File f = File.createTempFile("high", ".hex");
		FileWriter w = new FileWriter(f);
		// segment 0x4000: the 16 bytes lie at 0x40000, past the memory end 0x3E000
		w.write(":020000024000BC\n:10000000000102030405060708090A0B0C0D0E0F78\n:00000001FF\n");
		w.close();
		selectHex(f);
		click("UPLOAD");
		waitFor(() -> App.lastErrorCode == 6);
		// framesReceived of 0 shows that no block was sent.
		assertEquals(0, module.framesReceived);
	}

	@Test
	public void blockWithCrcErrorIsSentAgain() throws Exception {
		// 700 bytes make two blocks (512 + 188); with two CRC failures there are 2 + 2 = 4 frames.
		module.crcErrors = 2;
		byte[] bytes = new byte[700];
		selectHex(hexFile(bytes.length, bytes));
		click("UPLOAD");
		waitFor(() -> status().startsWith("Task completed successfully!") && panel.command == 255);
		assertArrayEquals(bytes, module.memory(0, bytes.length));
		assertEquals(4, module.framesReceived);
	}

	@Test
	public void uploadStopsAfterRetryWriteCrcErrorsInARow() throws Exception {
		module.crcErrors = 100;
		selectHex(hexFile(100, new byte[100]));
		click("UPLOAD");
		waitFor(() -> App.lastErrorCode == 22 && panel.command == 255);
		// The pause lets any late frame reach the counter before it is checked.
		Thread.sleep(500);
		// The first send plus retryWrite resends, with no block stored.
		assertEquals(App.retryWrite + 1, module.framesReceived);
		assertEquals(0, module.blocks.size());
	}

	@Test
	public void bootloadTimeoutIsRetriedAutomatically() throws Exception {
		module.skipRssi = 1;
		byte[] bytes = new byte[800];
		selectHex(hexFile(bytes.length, bytes));
		click("UPLOAD");
		waitFor(() -> status().startsWith("Task completed successfully!") && panel.command == 255);
		assertArrayEquals(bytes, module.memory(0, bytes.length));
		assertEquals(2, module.resets);
	}

	@Test
	public void uploadEndsWithAConnectionErrorWhenTheIdStepFails() throws Exception {
		module.rssiReply = "RSSI=(-) dBm\r\n";	// no number: the ID step cannot read the RSSI
		selectHex(hexFile(100, new byte[100]));
		click("UPLOAD");
		waitFor(() -> panel.command == 255);
		// The upload ends idle without sending any block.
		assertEquals(0, module.framesReceived);
	}

	@Test
	public void connectAfterAFastStartOnTheSameLoaderDoesNotStartTheProgram() throws Exception {
		click("START");
		waitFor(() -> module.programStarted && panel.command == 255);
		WifiBootloader loader = (WifiBootloader) field(panel, "bootloader");
		waitFor(() -> !loader.busy);
		module.programStarted = false;
		// startConnect is called on the same bootloader that has just run START; the program must
		// not be started again.
		loader.startConnect();
		waitFor(() -> !loader.busy);
		// The pause gives a late program start time to show before the check.
		Thread.sleep(500);
		assertFalse(module.programStarted);
	}
}
