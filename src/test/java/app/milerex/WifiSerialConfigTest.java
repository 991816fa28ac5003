/*
 * Drives the running loader program through its WiFi config window (act) and its Loader tab
 * (loader) against a SerialBoard on the far end of a socat pseudo-terminal pair, then checks what
 * the board's WiFi module saved, the board's boot settings or the program's terminal log.
 * startBoardAndProgram opens the pair, starts the program and the board, and selects the port
 * once, so every test shares one board, one module and one window. Text fields that later tests
 * look up by their text are put back in finally blocks. Results arrive on other threads, so each
 * check polls with waitFor instead of asserting right after the action.
 */
package app.milerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.melrotec.rp6loader.Init;
import standin.SerialBoard;
import standin.SerialWifiModule;

/**
 * The WiFi module set-up over the serial port (issue 6) as the WIFI config window and the WiFi
 * SERIAL Config menu run it (real command strings), over a socat pseudo-terminal to the stand-in
 * board with its WiFi module.
 */
public class WifiSerialConfigTest {
    /**
     * Set once in startBoardAndProgram, shared by every test and released in stop.
     */
    static File dir;
    static String port;
    static Process socat;
    static SerialBoard board;
    static SerialWifiModule module;
    static WifiConfigFrame frame;

    @BeforeClass
    public static void startBoardAndProgram() throws Exception {
        dir = Files.createTempDirectory("wifi").toFile();
        // The suffix, at most five digits, gives each run its own port name.
        port = dir + "/ttyWifi" + System.nanoTime() % 100000;   // RXTX locks by file name
        String far = dir + "/ttyBoard";
        // port is the end the program opens; far is the end the board reads and writes.
        socat = TestPorts.socat(port, far);
        TestPorts.startProgram(dir);
        // The test polls until the main frame, the loader panel and the WiFi window are all set,
        // because frame and both command helpers use them.
        waitFor(() -> App.mainFrame != null && App.fileListPanel != null && App.wifiPanel != null);
        frame = App.wifiPanel;
        board = new SerialBoard(far);
        board.id = 10;   // the board with the WiFi module in config/boards.cfg
        board.wifiHeader = true;
        board.start();
        module = board.wifiModule;
        // REFRESH comes first so the port list can hold the new pseudo-terminal before the next
        // line selects it.
        loader("REFRESH");
        App.fileListPanel.getPortCombo().setSelectedItem(port);
    }

    @AfterClass
    public static void stop() {
        App.ftpServer.stopServer();
        // The program's port is closed only when it is open; the board's streams are closed before
        // socat goes away.
        if (App.serialDriver.isOpen()) App.serialDriver.close();
        board.stop();
        socat.destroy();
    }

    @Before
    public void idleBoard() throws Exception {
        Thread.sleep(2500);   // a board left in passthrough falls back to its bootloader
        // Dialogs left showing by an earlier test are disposed, so confirmUpdate and
        // StartTest.showing see only this test's windows.
        for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) w.dispose();
        // Clearing the log makes logHas match only this test's output.
        App.programTerminal.actionPerformed(new ActionEvent(this, 0, "CLEAR_LOG"));
    }

    static void act(String command) {
        // The command runs on the calling thread; the firmware update tests call act through
        // invokeLater so it runs on the event thread.
        frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command));
    }

    static void loader(String command) {
        // Same as act, but aimed at the Loader tab panel, which serves the WiFi menu entries.
        App.fileListPanel.actionPerformed(new ActionEvent(App.fileListPanel, ActionEvent.ACTION_PERFORMED, command));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 40 s and fails with "timed out" after that; an exception
        // thrown by the condition ends the wait at once.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    static boolean logHas(String text) {
        // Searches the whole terminal text, so a phrase matches anywhere in this test's output.
        return App.programTerminal.getPane().getText().contains(text);
    }

    /** The text field of the window that shows the given text (the user types into it). */
    static JTextField field(Container c, String text) {
        // Depth-first over the component tree, returning the first text field whose text equals
        // text exactly, or null. It relies on that text being unique: "" is taken to be the
        // passphrase field and "5" the boot wait field.
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField && text.equals(((JTextField) child).getText())) return (JTextField) child;
            JTextField found = child instanceof Container ? field((Container) child, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    static JComboBox baudCombo(Container c) {
        for (Component child : c.getComponents()) {
            // The baud rate combo is found by its first item being "500000".
            if (child instanceof JComboBox && "500000".equals(((JComboBox) child).getItemAt(0))) return (JComboBox) child;
            JComboBox found = child instanceof Container ? baudCombo((Container) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void configureWifiModuleSendsTheGeneralTabSettings() throws Exception {
        frame.ssidField.setText("my net");
        frame.ipField.setText("127.0.0.1");
        frame.localPortField.setText("2000");
        frame.securityCombo.setSelectedIndex(4);
        frame.deviceIdField.setText("robot7");
        field(frame.getContentPane(), "").setText("pass word");   // the passphrase field
        int reboots = module.reboots;
        act("CONFIGURE_WIFI_MODULE");
        waitFor(() -> module.reboots > reboots);
        // The expected values show that the spaces typed into the fields reach the module as '$'.
        assertEquals("my$net", module.saved.get("wlan ssid"));
        assertEquals("127.0.0.1", module.saved.get("ip adr"));
        assertEquals("2000", module.saved.get("ip localport"));
        assertEquals("4", module.saved.get("wlan auth"));
        assertEquals("pass$word", module.saved.get("wlan passphrase"));
        assertEquals("1", module.saved.get("wlan hide"));
        assertEquals("robot7", module.saved.get("opt deviceid"));
        // The passphrase must not be echoed to the terminal log.
        assertFalse(logHas("pass$word"));
    }

    @Test
    public void storeSettingsWritesWifiCfgWhichTheStartLoads() throws Exception {
        frame.ssidField.setText("stored net");
        frame.channelCombo.setSelectedIndex(6);
        act("STORE_SELFTEST_SETTINGS");
        // wifi.cfg is read back from App.configDir to check what STORE_SELFTEST_SETTINGS wrote,
        // including the fixed self-test SSID.
        ConfigFile cfg = new ConfigFile();
        cfg.loadFile(new File(App.configDir, "wifi.cfg"));
        assertEquals("stored net", cfg.getString("wifi.conf.ssid", null));
        assertEquals(6, cfg.getInt("wifi.conf.wlan_channel", 0));
        assertEquals("M256TST", cfg.getString("wifi.selftest.ssid", null));
        // The fields are changed before the load, so the assertions below can pass only if
        // loadWifiConfig restored them from the file.
        frame.ssidField.setText("other");
        frame.channelCombo.setSelectedIndex(0);
        // loadWifiConfig is private and static, hence the reflection and the null target.
        Method load = App.class.getDeclaredMethod("loadWifiConfig");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals("stored net", frame.ssidField.getText());
        assertEquals(6, frame.channelCombo.getSelectedIndex());
    }

    @Test
    public void configScriptSkipsCommentsAndStopsAtAMissingReply() throws Exception {
        StringBuilder s = new StringBuilder("// set wlan ssid comment\n### DELAY\n");
        for (int i = 0; i < 70; i++) s.append("set opt n").append(i).append(" 1\n### WAIT_FOR:AOK\n");   // more than the 60 polls of one wait
        // The wait for "NEVER" cannot succeed, so the script must abort here and the last line
        // must never be sent.
        s.append("### WAIT_FOR:NEVER\nset wlan ssid after\n");
        File script = new File(dir, "script.txt");
        Files.write(script.toPath(), s.toString().getBytes("ISO-8859-1"));
        field(frame.getContentPane(), App.defaultWifiConfigPath).setText(script.getPath());
        try {
            act("WIFI_RUN_SCRIPT");
            waitFor(() -> logHas("\"NEVER\" FAILURE, script aborted!"));
        } finally {
            // The path field is found again by the script path and reset, because other tests look
            // it up by App.defaultWifiConfigPath.
            field(frame.getContentPane(), script.getPath()).setText(App.defaultWifiConfigPath);
        }
        // opt n69 being set shows that all 70 AOK waits passed before the abort.
        assertEquals("1", module.settings.get("opt n69"));
        // Neither the // comment line nor the ### DELAY line may reach the module as a command.
        assertFalse(module.commands.contains("set wlan ssid comment"));
        assertFalse(module.commands.contains("### DELAY"));
        assertFalse(module.commands.contains("set wlan ssid after"));
    }

    @Test
    public void missingConfigScriptIsReported() throws Exception {
        JTextField path = field(frame.getContentPane(), App.defaultWifiConfigPath);
        // The file does not exist, so the run must end in the NOT FOUND message.
        path.setText(dir + "/none.txt");
        try {
            act("WIFI_RUN_SCRIPT");
            waitFor(() -> logHas("none.txt  NOT FOUND!!!"));
        } finally {
            path.setText(App.defaultWifiConfigPath);
        }
    }

    @Test
    public void defaultWifiConfigRunsTheDefaultScript() throws Exception {
        // Removing the key makes the first assertion prove that the default script wrote it again.
        module.saved.remove("ip localport");
        loader("WIFI_CONFIGURE");   // the window's "Run default WIFI config!" button reports to the Loader tab
        waitFor(() -> logHas("Loader: CONFIGURE DONE!"));
        assertEquals("2000", module.saved.get("ip localport"));
        assertEquals("M256TST", module.saved.get("wlan ssid"));
    }

    @Test
    public void initialConfigSetsTheBootloaderTo9600AndRunsTheBaudrateScript() throws Exception {
        loader("INITIAL_WIFI_CONFIGURE_9600");
        waitFor(() -> logHas("Loader: CONFIGURE DONE!"));
        assertEquals(103, board.wifiBaudCode);
        assertEquals("500000", module.saved.get("uart raw"));
    }

    @Test
    public void factoryResetRestoresTheModuleDefaults() throws Exception {
        module.saved.put("wlan ssid", "old");
        int reboots = module.reboots;
        act("WIFI_FACTORY_RESET");
        waitFor(() -> module.reboots > reboots);
        assertTrue(module.commands.contains("factory RESET"));
        assertNull(module.settings.get("wlan ssid"));
    }

    @Test
    public void configBaudrateChangesModuleThenBootloader() throws Exception {
        baudCombo(frame.getContentPane()).setSelectedItem("250000");
        act("CONFIG_CUSTOM_BAUDRATE");
        waitFor(() -> board.wifiBaudCode == 0x03);
        assertEquals("250000", module.saved.get("uart raw"));
    }

    @Test
    public void resetBootSettingsWritesTheDefaultTable() throws Exception {
        // Setting byte 6 to 3 lets the wait on byte 6 going back to 0 show that the table was
        // rewritten.
        board.bootSettings[6] = 3;
        act("RESET_BOOT_SETTINGS");
        waitFor(() -> board.bootSettings[6] == 0);
        // The expected table: every byte not listed here is 0.
        byte[] defaults = new byte[30];
        defaults[0] = 0x2a;
        defaults[1] = (byte) 0xff;
        defaults[6] = 0;
        defaults[7] = 1;
        defaults[10] = 0x0f;
        defaults[11] = defaults[12] = defaults[21] = (byte) 0xff;
        assertArrayEquals(defaults, board.bootSettings);
    }

    @Test
    public void autostartMergesOnlyItsBytesIntoTheBootSettings() throws Exception {
        // Each byte gets its own value (0x40 + index), so any byte written beyond the three
        // expected ones changes the array.
        for (int i = 0; i < 30; i++) board.bootSettings[i] = (byte) (0x40 + i);
        byte[] expected = board.bootSettings.clone();
        // Only bytes 2, 6 and 10 may change: 2 to 0, 6 to 3, and 10 to the boot wait of 9 typed
        // into the field.
        expected[2] = 0;
        expected[6] = 3;
        expected[10] = 9;
        field(frame.getContentPane(), "5").setText("9");   // boot wait time
        try {
            act("ENABLE_AUTOSTART");
            // Waiting for the loader to be idle as well ensures the whole table has been written
            // before it is compared.
            waitFor(() -> board.bootSettings[6] == 3 && !App.fileListPanel.getState().busy);
        } finally {
            field(frame.getContentPane(), "9").setText("5");
        }
        assertArrayEquals(expected, board.bootSettings);
    }

    @Test
    public void autostartWithANonNumericBootWaitKeepsTheBoardsWait() throws Exception {
        // Byte 10 starts at 7, so an unchanged 7 afterwards shows the board's own wait was kept
        // when the field held "five".
        board.bootSettings[6] = 0;
        board.bootSettings[10] = 7;
        field(frame.getContentPane(), "5").setText("five");
        try {
            act("ENABLE_AUTOSTART");
            waitFor(() -> board.bootSettings[6] == 3 && !App.fileListPanel.getState().busy);
        } finally {
            field(frame.getContentPane(), "five").setText("5");
        }
        assertEquals(7, board.bootSettings[10]);
    }

    @Test
    public void lcdButtonsSwitchTheBoardLcd() throws Exception {
        act("DISABLE_LCD");
        waitFor(() -> Boolean.FALSE.equals(board.leds));
        // The pause gives the board time to fall back to its bootloader, as in idleBoard, before
        // the second command.
        Thread.sleep(2500);
        act("ENABLE_LCD");
        waitFor(() -> Boolean.TRUE.equals(board.leds));
    }

    @Test
    public void cmdModeByGpioSetsModuleAndBootSetting() throws Exception {
        // The byte is cleared first, so the wait can only end once the program has written 1.
        board.bootSettings[22] = 0;
        act("ENABLE_CMD_GPIO");
        waitFor(() -> board.bootSettings[22] == 1);
        assertEquals("14", module.saved.get("uart cmd-GPIO"));
    }

    /** Answers the confirm dialog of the firmware update with its first button, or closes its window. */
    static void confirmUpdate(boolean close) throws Exception {
        // Polls for a showing dialog holding a JOptionPane with its own option buttons, then
        // answers it on the event thread by closing the window or choosing the first option.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                final JOptionPane pane = w instanceof JDialog && w.isShowing() ? StartTest.find(w, JOptionPane.class) : null;
                if (pane != null && pane.getOptions() != null) {
                    SwingUtilities.invokeLater(() -> {
                        if (close) w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                        else pane.setValue(pane.getOptions()[0]);
                    });
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void closingTheFirmwareUpdateQuestionStartsNoUpdate() throws Exception {
        // The answer comes from a second thread because the modal dialog shown by act keeps the
        // event thread inside it; an exception there is swallowed, so a failed answer shows up
        // only as the main wait timing out.
        Thread close = new Thread(() -> { try { confirmUpdate(true); } catch (Exception e) { } });
        close.start();
        SwingUtilities.invokeLater(() -> act("UPDATE_LOCAL_FTP"));
        close.join();
        // After the answer, every dialog must be gone; the second's pause gives a wrongly started
        // update time to reach the log.
        waitFor(() -> StartTest.showing(JDialog.class) == null);
        Thread.sleep(1000);
        assertFalse(logHas("UPDATE WLAN MODULE FIRMWARE"));
    }

    @Test
    public void firmwareUpdateFetchesTheImageFromTheLocalFtpServer() throws Exception {
        frame.ipField.setText("127.0.0.1");
        Thread confirm = new Thread(() -> { try { confirmUpdate(false); } catch (Exception e) { } });
        confirm.start();
        SwingUtilities.invokeLater(() -> act("UPDATE_LOCAL_FTP"));   // as a click: its modal dialog then closes safely
        waitFor(() -> logHas("FIRMWARE UPDATE DONE!"));
        // The module must have been given port 2221, the port the next test but one occupies to
        // make the server fail.
        assertTrue(module.commands.contains("set ftp remote 2221"));
        assertEquals("wifly7-236.img", module.firmwareName);
        // The module's received image is compared byte for byte with the file served from
        // config/ftp_home/public.
        assertArrayEquals(Files.readAllBytes(new File("config/ftp_home/public/wifly7-236.img").toPath()), module.firmware);
    }

    @Test
    public void firmwareUpdateFailsWhenTheFetchFails() throws Exception {
        frame.ipField.setText("127.0.0.1");
        // The directory is changed in both saved and settings so the fetch fails; finally restores
        // "public" for later tests.
        module.saved.put("ftp dir", "missing");
        module.settings.put("ftp dir", "missing");
        try {
            Thread confirm = new Thread(() -> { try { confirmUpdate(false); } catch (Exception e) { } });
            confirm.start();
            int count = module.commands.size();
            SwingUtilities.invokeLater(() -> act("UPDATE_LOCAL_FTP"));   // as a click: its modal dialog then closes safely
            waitFor(() -> logHas("UPDATE FAILED!"));
            // Only commands sent during this update are checked: after a failed fetch the module
            // must not be told to reboot.
            assertFalse(module.commands.subList(count, module.commands.size()).contains("reboot"));
        } finally {
            module.saved.put("ftp dir", "public");
            module.settings.put("ftp dir", "public");
        }
    }

    @Test
    public void firmwareUpdateFailsWhenTheFtpServerCannotStart() throws Exception {
        // The program's FTP server is stopped first and port 2221 is taken, so its restart for the
        // update must fail; try-with-resources frees the port afterwards.
        App.ftpServer.stopServer();
        try (java.net.ServerSocket taken = new java.net.ServerSocket(2221)) {
            frame.ipField.setText("127.0.0.1");
            Thread confirm = new Thread(() -> { try { confirmUpdate(false); } catch (Exception e) { } });
            confirm.start();
            SwingUtilities.invokeLater(() -> act("UPDATE_LOCAL_FTP"));   // as a click: its modal dialog then closes safely
            waitFor(() -> logHas("UPDATE FAILED!"));
            assertTrue(logHas("FTP SERVER EXCEPTION"));
        }
    }

    @Test
    public void resetWifiModuleMenuResetsTheModule() throws Exception {
        int reboots = module.reboots;
        loader("WIFI_RESET");
        waitFor(() -> logHas("Loader: FINISHED!"));
        waitFor(() -> module.reboots == reboots + 1);   // the pass ends once the byte is sent, not when the board reads it
    }

    @Test
    public void resetAndPassthroughMenuLetsTheTerminalTalkToTheModule() throws Exception {
        int reboots = module.reboots;
        loader("WIFI_RESET_PASSTHROUGH");
        waitFor(() -> logHas("Loader: FINISHED!"));
        waitFor(() -> module.reboots == reboots + 1);   // the pass ends once the byte is sent, not when the board reads it
        // Written straight to the program's serial port: "$$$", a pause, then a command ending in
        // CR; the wait checks that the module recorded that command last.
        App.serialDriver.writeString("$$$");
        Thread.sleep(300);
        App.serialDriver.writeString("get mac\r");
        waitFor(() -> module.commands.size() > 0 && module.commands.get(module.commands.size() - 1).equals("get mac"));
    }

    @Test
    public void enablePassthroughMenuLetsTheTerminalTalkToTheModule() throws Exception {
        loader("ENABLE_WIFI_PASSTHROUGH");
        waitFor(() -> logHas("Loader: FINISHED!"));
        App.serialDriver.writeString("exit\r");
        Thread.sleep(300);
        App.serialDriver.writeString("$$$");
        Thread.sleep(300);
        App.serialDriver.writeString("show rssi\r");
        // The last command the module recorded must be the one just sent, which shows that the
        // board passed the bytes through.
        waitFor(() -> module.commands.size() > 0 && module.commands.get(module.commands.size() - 1).equals("show rssi"));
    }
}
