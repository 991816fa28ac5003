package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * "WIFI AUTO CONFIG + TEST": runs the self test with the Selftest-tab values of the WiFi config
 * window: configures the module over serial, connects to it over the network (the network
 * loader's Connect), reads RSSI and MAC, judges PASS or FAIL by the test mode, updates the
 * firmware where the firmware mode asks for it, and logs the result to the per-device log.
 */
public class SelftestFrame extends JFrame implements ActionListener, LoadListener, Runnable {

    /**
     * Test mode 1 ("user RSSI") fails when the signal is weaker than -RSSI_LIMIT dBm.
     */
    static final int RSSI_LIMIT = 70;

    JTextArea stepArea = new JTextArea(14, 44);
    JLabel resultLabel = new JLabel(" ");
    JButton startButton = new JButton("Start Test");
    volatile boolean running = false;
    /**
     * PASS or FAIL of the last run, null while none ended.
     */
    volatile String result = null;
    private volatile String lastKey = null;

    public SelftestFrame() {
        super("WIFI AUTO CONFIG + TEST");
        if (App.appIcon != null) setIconImage(App.appIcon);
        stepArea.setEditable(false);
        resultLabel.setFont(resultLabel.getFont().deriveFont(Font.BOLD, 28f));
        startButton.setActionCommand("START_TEST");
        startButton.addActionListener(this);
        JButton closeButton = new JButton("Close");
        closeButton.setActionCommand("CLOSE");
        closeButton.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(resultLabel);
        buttons.add(startButton);
        buttons.add(closeButton);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(stepArea), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("START_TEST")) {
            if (!running) {
                running = true;
                result = null;
                stepArea.setText("");
                resultLabel.setText(" ");
                new Thread(this, "Selftest").start();
            }
        } else if (e.getActionCommand().equals("CLOSE")) {
            setVisible(false);
        }
    }

    @Override
    public void run() {
        WifiConfigFrame cfg = App.wifiPanel;
        App.wifiConnection.silent = 1;
        String fail = null;
        try {
            // FACTORY mode gives each module the next address of the test subnet; the home modes
            // use the fixed IP.
            String ip = cfg.selftestTestMode == 0 ? cfg.selftestSubnet + App.lastTestIpOctet : cfg.selftestFixedIp;
            String address = ip + ":" + cfg.localPortField.getText().trim();
            step("1. Configure WIFI module over serial (" + address + ")...");
            if (!runSerial(configCommands(cfg, ip), "CONFIGURE DONE!", 60000)) {
                fail = "WIFI module configuration failed";
            } else {
                if (cfg.selftestTestMode == 0) App.lastTestIpOctet++;
                // the module reboots after "reboot" and joins the network
                Thread.sleep(3000);
                step("2. Connect over the network to " + address + "...");
                fail = connect(address);
            }
            int rssi = -1;
            if (fail == null) {
                step("3. Read RSSI / MAC...");
                rssi = parseRssi(App.wifiConnection.getRssi());
                String mac = App.wifiConnection.getMac();
                step("   " + (rssi < 0 ? "RSSI=?" : "RSSI=-" + rssi + " dBm") + ", " + mac.trim());
                if (rssi < 0 || mac.indexOf("Mac Addr=") < 0) {
                    fail = "no RSSI / MAC read";
                } else if (cfg.selftestTestMode == 1 && rssi > RSSI_LIMIT) {
                    fail = "RSSI -" + rssi + " dBm below the limit of -" + RSSI_LIMIT + " dBm";
                }
            }
            if (fail == null && cfg.selftestFirmwareMode == 0) {
                step("4. Update WIFI module firmware...");
                App.ftpServer.initServer();
                App.ftpServer.startServer();
                if (!runSerial(null, "FIRMWARE UPDATE DONE!", 120000)) fail = "firmware update failed";
            }
        } catch (Exception e) {
            App.statusLog.error(e, "Selftest error");
            fail = "error: " + e.getMessage();
        }
        App.wifiConnection.silent = 0;
        // The network Connect has opened logfiles/test_<MAC>.log, so the result goes there.
        result = fail == null ? "PASS" : "FAIL";
        App.statusLog.log("SELFTEST RESULT: " + result + (fail == null ? "" : " (" + fail + ")"),
                fail == null ? Color.green : Color.red);
        App.statusLog.flush();
        step("RESULT: " + result + (fail == null ? "" : " - " + fail));
        final boolean pass = fail == null;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                resultLabel.setText(pass ? "PASS" : "FAIL");
                resultLabel.setForeground(pass ? new Color(0, 160, 0) : Color.red);
            }
        });
        running = false;
    }

    /**
     * The Selftest-tab values as a module command batch, in the form of the General tab's batch.
     */
    static Vector configCommands(WifiConfigFrame cfg, String ip) {
        Vector v = new Vector();
        if (cfg.selftestSsid.length() > 0) {
            v.add("set wlan ssid " + cfg.selftestSsid.replace(" ", "$"));
            v.add("### WAIT_FOR:AOK");
        }
        v.add("set ip dhcp 0");
        v.add("### WAIT_FOR:AOK");
        v.add("set ip netmask " + cfg.selftestNetmask);
        v.add("### WAIT_FOR:AOK");
        v.add("set ip adr " + ip);
        v.add("### WAIT_FOR:AOK");
        v.add("set ip localport " + cfg.localPortField.getText().trim());
        v.add("### WAIT_FOR:AOK");
        v.add("set wlan auth " + cfg.selftestSecurityMode);
        v.add("### WAIT_FOR:AOK");
        v.add("### DELAY");
        if (cfg.selftestPassphrase.length() >= 2) {
            v.add("set wlan passphrase " + cfg.selftestPassphrase.replace(" ", "$"));
            v.add("### WAIT_FOR:AOK");
            v.add("### DELAY");
        }
        v.add("save");
        v.add("### DELAY");
        v.add("reboot");
        return v;
    }

    /**
     * Runs a command batch (or, for null, the firmware update) over the serial port and waits for
     * its result key.
     */
    private boolean runSerial(Vector commands, String okKey, long timeout) throws InterruptedException {
        if (!App.serialDriver.isOpen()) {
            App.fileListPanel.connectComPort();
        }
        if (!App.serialDriver.isOpen()) {
            step("   serial port not open!");
            return false;
        }
        BootloadController bc = new BootloadController();
        bc.setComPort(App.serialDriver);
        bc.addListener(this);
        lastKey = null;
        if (commands != null) bc.configureWifiCommands(commands);
        else bc.startWifiUpdate();
        boolean ok = waitKey(okKey, timeout);
        App.serialDriver.removeListener(bc);
        return ok;
    }

    /**
     * The network loader's Connect: link to the address, then the bootloader ID handshake, which
     * reads RSSI and MAC and opens the per-device log.
     */
    private String connect(String address) throws InterruptedException {
        if (!App.netFileListPanel.getConnectionNames().contains(address)) {
            App.netFileListPanel.addConnectionEntry(address);
        }
        App.netFileListPanel.selectConnection(address);
        WifiConnection.setAddress(address);
        App.wifiConnection.reconnect();
        for (int i = 0; i < 300 && !WifiConnection.isConnected(); i++) Thread.sleep(10);
        if (!WifiConnection.isConnected()) return "no network connection to " + address;
        WifiBootloader bootloader = new WifiBootloader();
        bootloader.addListener(this);
        bootloader.addListener(App.netFileListPanel);
        bootloader.transport = App.wifiConnection;
        lastKey = null;
        bootloader.startConnect();
        if (!waitKey("CONNECTION OK!", 15000)) return "connect failed" + (lastKey == null ? "" : ": " + lastKey);
        return null;
    }

    private boolean waitKey(String okKey, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (lastKey == null && System.currentTimeMillis() < end) Thread.sleep(20);
        return okKey.equals(lastKey);
    }

    /**
     * "RSSI=(-45) dBm" gives 45; -1 when the text has no such value.
     */
    static int parseRssi(String s) {
        int a = s.indexOf("RSSI=(-"), b = s.indexOf(") dBm");
        if (a < 0 || b < a + 7) return -1;
        try {
            return Integer.parseInt(s.substring(a + 7, b).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void step(final String text) {
        App.statusLog.info("SELFTEST: " + text);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                stepArea.append(text + "\n");
            }
        });
    }

    @Override
    public void onTaskSuccess() {
    }

    @Override
    public void onMessage(String message) {
    }

    /**
     * Only result keys that end a step count; "FINISHED!" and the like are passed over.
     */
    @Override
    public void onResult(String key) {
        if (key.equals("CONFIGURE DONE!") || key.equals("CONFIGURE FAILED!") || key.equals("CONNECTION OK!")
                || key.startsWith("WLAN ") || key.equals("FIRMWARE UPDATE DONE!") || key.equals("UPDATE FAILED!")
                || key.indexOf("ERROR") >= 0) {
            lastKey = key;
        }
    }
}
