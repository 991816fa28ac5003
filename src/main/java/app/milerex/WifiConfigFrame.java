/*
 * Shows a fixed-size window with four tabs for configuring a serial-attached WLAN module, its
 * bootloader settings and a selftest profile, and turns button presses into work for a
 * BootloadController. Button commands reach actionPerformed. It opens the serial port when needed,
 * then either sends a module command list through configureWifiCommands at once or sets
 * pendingStep and calls startPendingStep, which starts a new thread. runPendingStep performs the
 * current step. The controller's reports in onResult and onTaskSuccess then start the next step of
 * the chains 1 to 2 to 3, 10 to 11 and 12 to 13, or reset pendingStep to 0. bootController,
 * pendingStep, hexLoader, autostartEnabled and cmdGpioEnabled carry state between these calls.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Listens to its own buttons and window events, and in several steps it is added with
 * addListener(this) to the controller being built, so that results come back through onResult and
 * onTaskSuccess. onResult is synchronized on the frame, so two results are never handled at the
 * same time.
 */
public final class WifiConfigFrame extends JFrame implements LoadListener, SerialListener, ActionListener, ItemListener, WindowListener {
    /**
     * Created inline, unlike the other buttons. The constructor gives it the command
     * CONFIGURE_WIFI_MODULE, which starts a ConfigWifiRunnable thread once the serial port is
     * open.
     */
    private ActionButton configButton = new ActionButton("Configure WIFI Module!");
    private ActionButton storeSelftestButton;
    private ActionButton runScriptButton;
    private ActionButton initialConfigButton;
    private ActionButton defaultConfigButton;
    private ActionButton factoryResetButton;
    private ActionButton resetBootButton;
    private ActionButton enableMultipointButton;
    private ActionButton disableMultipointButton;
    private ActionButton disableLcdButton;
    private ActionButton enableLcdButton;
    private ActionButton disableAutostartButton;
    private ActionButton enableAutostartButton;
    private ActionButton enableCmdGpioButton;
    private ActionButton disableCmdGpioButton;
    private ActionButton updateFirmwareButton;
    private ActionButton configBaudrateButton;
    /**
     * Filled from column 0 of baudrateTable in table order, so steps 10 and 11 use its selected
     * index directly as a row index into the table. The default combo model selects the first item
     * added, so after the constructor the index is not -1.
     */
    private JComboBox baudrateCombo;
    /**
     * Holds the script path that the WIFI_RUN_SCRIPT branch passes to configureWifi exactly as
     * typed. It starts with App.defaultWifiConfigPath and is 25 columns wide.
     */
    private JTextField scriptPathField;

    private JPanel generalPanel;
    private JPanel scriptsPanel;
    private JPanel bootPanel;
    private JPanel selftestPanel;
    private JPanel contentPanel;
    private JPanel configButtonRow;
    private JPanel ssidRow;
    private JPanel ipRow;
    private JPanel netmaskRow;
    private JPanel gatewayRow;
    private JPanel localPortRow;
    private JPanel securityRow;
    private JPanel passphraseRow;
    private JPanel joinModeRow;
    private JPanel channelRow;
    private JPanel dhcpRow;
    private JPanel dnsRow;
    private JPanel scriptPathRow;
    private JPanel initialConfigRow;
    private JPanel defaultConfigRow;
    private JPanel scriptsContainer;
    private JPanel runScriptRow;
    private JPanel factoryResetRow;
    private JPanel resetBootRow;
    private JPanel bootContainer;
    private JPanel bootResetRow;
    private JPanel lcdRow;
    private JPanel deviceIdRow;
    private JPanel autostartRow;
    private JPanel bootWaitRow;
    private JPanel ftpRow;
    private JPanel testSubnetRow;
    private JPanel testModeRow;
    private JPanel testSsidRow;
    private JPanel firmwareModeRow;
    private JPanel fixedIpRow;
    private JPanel testNetmaskRow;
    private JPanel selftestContainer;
    private JPanel testPassphraseRow;
    private JPanel baudrateRow;
    private JPanel testSecurityRow;
    private JPanel storeRow;
    private JPanel gpioRow;
    private JTabbedPane settingsTabs;
    private JComboBox listCombo;
    private JComboBox modeCombo;
    private JComboBox optionCombo;
    /**
     * Fields of the General Settings tab. configureWifiModule reads their text or selected index
     * when it builds the command list, so the initial texts set in the constructor are sent as
     * they are if the user edits nothing.
     */
    public JTextField ssidField;
    public JTextField ipField;
    public JTextField netmaskField;
    public JTextField gatewayField;
    public JTextField localPortField;
    public JTextField dnsField;
    public JComboBox dhcpCombo;
    public JComboBox joinModeCombo;
    public JComboBox channelCombo;
    public JComboBox securityCombo;
    private JTextField passphraseField;
    public JTextField deviceIdField;
    private JTextField bootWaitField;
    private JTextField testSubnetField;
    private JComboBox firmwareModeCombo;
    private JComboBox testModeCombo;
    private JTextField fixedIpField;
    private JTextField testPassphraseField;
    private JTextField testSsidField;
    private JTextField testNetmaskField;
    private JComboBox testSecurityCombo;

    /**
     * Pairs each baud rate shown in baudrateCombo (column 0) with the value passed to
     * setWifiBaudrate (column 1). Step 10 sends column 0 in "set uart raw", and step 11 sends
     * column 1, each from the row at baudrateCombo's index. Rows must therefore stay in combo
     * order, and both columns of a row must be changed together. Example: index 3 sends "set uart
     * raw 125000" in step 10 and passes 0x0007 in step 11.
     */
    private int[][] baudrateTable = new int[][]{
    		{500000,	0x0001},
    		{250000,	0x0003},
    		{166667, 	0x0005},
    		{125000, 	0x0007},
    		{100000, 	0x0009},
    		{83333, 	0x000B},
    		{71429, 	0x000D},
    		{62500, 	0x000F},
    		{45455, 	0x0015},
    		{41667, 	0x0017},
    		{38462, 	0x0019},
    		{33333, 	0x001D},
    		{31250, 	0x001F},
    		{25000, 	0x0027},
    		{20000, 	0x0031},
    		{19231, 	0x0033},
    		{15625, 	0x003F},
    		{12500, 	0x004F},
    		{10000, 	0x0063},
    		{9615, 		0x0067}
    };

    /**
     * Set by the autostart buttons before step 8 runs; step 8 writes byte 6 as 0x03 when it is
     * true and 0x00 when it is false. Step 13 writes byte 6 from it as well, so the GPIO sequence
     * sends whatever value the last autostart button left, or false if neither button was pressed.
     */
    private boolean autostartEnabled = false;
    /**
     * Set by the CMD GPIO buttons before step 12 starts. Step 13 turns it into byte 22 of the boot
     * settings block, 0x01 when true and 0x00 when false.
     */
    private boolean cmdGpioEnabled = false;
    /**
     * Controller for the action in progress. Nearly every branch and step replaces it with a new
     * instance, and many first call resetResponse on the old one and remove it from serialDriver's
     * listeners. actionPerformed calls stopTimer on it before handling any button, and onResult
     * calls pulseReset on it after step 10.
     */
    private BootloadController bootController;
    /**
     * Carries the program loaded in step 2 over to step 3, which reads its start address, end
     * address and crc. On a load failure hexFile is set to null, and step 2 then skips the upload.
     */
    private HexFileLoader hexLoader = new HexFileLoader();
    /**
     * Current step of a multistep sequence, where 0 means none is running. This class sets 1, 2
     * and 3 for the bootloader install chain, 8 for autostart, 9 for the firmware update, 10 and
     * 11 for the baud rate change, and 12 and 13 for the CMD GPIO setting. onResult and
     * onTaskSuccess compare against it to decide whether to start the next step.
     */
    private int pendingStep = 0;

    /**
     * Selftest profile held in public fields. storeSelftestSettings copies accepted widget values
     * into them before App.saveWifiConfig, and loadSelftestSettings copies them back into the
     * Selftest tab. The three int fields below index testModeCombo, firmwareModeCombo and
     * testSecurityCombo and must stay within 0–2, 0–1 and 0–4, because setSelectedIndex throws for
     * an index out of range.
     */
    public String selftestSubnet = "192.168.10.";
    public String selftestFixedIp = "192.168.10.171";
    public String selftestNetmask = "255.255.255.0";
    public String selftestSsid = "M256TST";
    /**
     * Empty by default. storeSelftestSettings replaces it only with a text of at least two
     * characters, so clearing the field does not clear the stored passphrase.
     */
    public String selftestPassphrase = "";
    public int selftestTestMode = 0; //Factory
    public int selftestFirmwareMode = 0; //update always
    public int selftestSecurityMode = 0; //OPEN


    /**
     * Builds all widgets, fills the four tabs General Settings, Config Scripts, Boot and Selftest,
     * and gives each wired button its action command and listener. It does not make the frame
     * visible. The labels and title come from App.messages, so App.messages must be loaded before
     * construction.
     */
    public WifiConfigFrame() {
        super();

        ActionButton cancelButton = new ActionButton(App.messages.getString("dialog.cancel"));

        // STORE_SELFTEST_SETTINGS calls storeSelftestSettings and then App.saveWifiConfig, so the
        // selftest passphrase is saved together with the other selftest values.
        storeSelftestButton = new ActionButton("Store Settings (Warning: includes Passphrase)!");

        runScriptButton = new ActionButton("Run config script...");
        initialConfigButton = new ActionButton("Run initial WIFI config (BAUDRATE IS 9600)!");
        defaultConfigButton = new ActionButton("Run default WIFI config!");
        factoryResetButton = new ActionButton("Run Factory RESET!");
        resetBootButton = new ActionButton("Reset Bootloader Settings");

        enableMultipointButton = new ActionButton("Enable Multipoint Mode");
        disableMultipointButton = new ActionButton("Disable Multipoint Mode");
        disableLcdButton = new ActionButton("Disable LCD");
        enableLcdButton = new ActionButton("Enable LCD");
        disableAutostartButton = new ActionButton("Disable Autostart");
        enableAutostartButton = new ActionButton("Enable Autostart");
        enableCmdGpioButton = new ActionButton("Enable CMD Mode by GPIO");
        disableCmdGpioButton = new ActionButton("Disable CMD Mode by GPIO");
        ActionButton install2ndStage = new ActionButton("Install 2nd Stage Bootloader");
        ActionButton deinstall2ndStage = new ActionButton("DEinstall 2nd Stage Bootloader");
        ActionButton updateFirmware = new ActionButton("Update Module Firmware");
        updateFirmwareButton = new ActionButton("WIFI Firmware Update, LOCAL FTP Server");
        configBaudrateButton = new ActionButton("Config Baudrate");
        baudrateCombo = new JComboBox();
        scriptPathField = new JTextField(App.defaultWifiConfigPath, 25);

        generalPanel = new JPanel();
        scriptsPanel = new JPanel();
        bootPanel = new JPanel();
        selftestPanel = new JPanel();

        contentPanel = new JPanel();

        configButtonRow = new JPanel();
        ssidRow = new JPanel();
        ipRow = new JPanel();
        netmaskRow = new JPanel();
        gatewayRow = new JPanel();
        localPortRow = new JPanel();
        securityRow = new JPanel();
        passphraseRow = new JPanel();
        joinModeRow = new JPanel();
        channelRow = new JPanel();
        dhcpRow = new JPanel();
        dnsRow = new JPanel();
        scriptPathRow = new JPanel();
        initialConfigRow = new JPanel();
        defaultConfigRow= new JPanel();
        scriptsContainer= new JPanel();
        runScriptRow = new JPanel();
        factoryResetRow = new JPanel();
        resetBootRow = new JPanel();
        bootContainer = new JPanel();
        bootResetRow = new JPanel();
        lcdRow = new JPanel();
        deviceIdRow = new JPanel();
        autostartRow = new JPanel();
        bootWaitRow = new JPanel();
        ftpRow = new JPanel();
        testSubnetRow = new JPanel();
        testModeRow = new JPanel();
        testSsidRow = new JPanel();
        firmwareModeRow = new JPanel();
        fixedIpRow = new JPanel();
        testNetmaskRow = new JPanel();
        selftestContainer = new JPanel();
        testPassphraseRow = new JPanel();
        baudrateRow = new JPanel();
        testSecurityRow = new JPanel();
        storeRow = new JPanel();
        gpioRow = new JPanel();

        JPanel editorPanel = new JPanel();

        JPanel appearancePanel = new JPanel();

        TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "");

        JLabel langLabel = new JLabel(App.messages.getString("prefs.lang"));
        JLabel themeLabel = new JLabel(App.messages.getString("prefs.terminal_theme"));
        JLabel timeoutLabel = new JLabel(App.messages.getString("prefs.timeout"));
        JLabel msLabel = new JLabel("ms");

        JLabel sendOnEnterLabel = new JLabel(App.messages.getString("prefs.sendOnEnter"));

        settingsTabs = new JTabbedPane(JTabbedPane.TOP);
        listCombo = new JComboBox();
        modeCombo = new JComboBox();
        optionCombo = new JComboBox();
        OptionCheckBox forceLowSpeedBox = new OptionCheckBox(App.forceLowSpeed, App.messages.getString("prefs.forceLowSpeed"), 1);
        OptionCheckBox invertResetBox = new OptionCheckBox(App.invertReset, App.messages.getString("prefs.invertReset"), 1);
        OptionCheckBox allowSoftwareStartBox = new OptionCheckBox(App.allowSoftwareStart, App.messages.getString("prefs.allowSoftwareStart"), 1);



        final JTextField serverPortField = new JTextField("", 8);

/*-----------WLAN-SPECIFIC GUI ELEMENTS----------------------------*/
        ssidField = new JTextField("M256TST", 10);
        ipField = new JTextField("192.168.10.171", 10);
        netmaskField = new JTextField("255.255.255.0", 10);
        gatewayField = new JTextField("192.168.10.1", 10);
        localPortField = new JTextField("2000", 10);
        dnsField = new JTextField("192.168.10.1", 10);
        dhcpCombo = new JComboBox();
        joinModeCombo = new JComboBox();
        channelCombo = new JComboBox();
        securityCombo = new JComboBox();
        // Starts empty. configureWifiModule sends no passphrase command and no hide command unless
        // this field holds at least two characters.
        passphraseField = new JTextField("", 10);
/*-----------------BOOTLOADER SPECIFIC ELEMENTS--------------------*/
        deviceIdField = new JTextField("", 10);
        // Read by step 8. Its default of 5 equals the 0x05 that step 8 writes when the text is not
        // a number.
        bootWaitField = new JTextField("5", 8);
/*------------------SELFTEST SPECIFIC VALUES-----------------------*/
        testSubnetField = new JTextField("192.168.10.", 10);
        firmwareModeCombo = new JComboBox();
        testModeCombo = new JComboBox();
        fixedIpField = new JTextField("192.168.10.171", 10);
        JTextField testHostField = new JTextField("LOCAL", 10);
        JTextField testUsernameField = new JTextField("roving", 10);
        JTextField testPasswordField = new JTextField("Pass123", 10);
        testPassphraseField = new JTextField("", 10);
        testSsidField = new JTextField("M256TST", 10);
        testNetmaskField = new JTextField("255.255.255.0", 10);
        testSecurityCombo = new JComboBox();

/**********************************************************************************************************/
        /*this*/setTitle(App.messages.getString("main.program_title") + " - WIFI CONFIG");
        /*this*/setIconImage(App.appIcon);
        // Places the 486 by 380 window at the centre of the screen. On a 1920 by 1080 screen the
        // origin is 960 - 243 = 717 and 540 - 190 = 350.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        /*this*/setBounds(screenSize.width / 2 - 243, screenSize.height / 2 - 190, 486, 380);
        /*this*/addWindowListener(this);
        /*this*/setResizable(false);
/**********************************************************************************************************/

        generalPanel.setLayout(new BoxLayout(generalPanel, BoxLayout.Y_AXIS));
        // The Y_AXIS BoxLayout set just above stacks the rows from top to bottom in the order they
        // are added below.
        generalPanel.setBorder(UiBorders.panelBorder);


        // Each row is a one-by-two GridLayout, so the label and the field each get half of the row
        // width. The same pattern is used for every row of this tab and of the Selftest tab.
        ssidRow.setLayout(new GridLayout(1, 2));
        ssidRow.add(new JLabel("SSID: "));
        ssidRow.add(ssidField);
        generalPanel.add(ssidRow);


        // Item order sets the number that is sent, because configureWifiModule sends the selected
        // index as "set ip dhcp <index>". STATIC IP sends 0, DHCP ON 1, Auto-IP 2 and DHCP Cache
        // mode 3, so reordering the items changes the command.
        dhcpCombo.addItem("STATIC IP");
        dhcpCombo.addItem("DHCP ON");
        dhcpCombo.addItem("Auto-IP (for Adhoc Networks)");
        dhcpCombo.addItem("DHCP Cache mode");

        dhcpRow.setLayout(new GridLayout(1, 2));
        dhcpRow.add(new JLabel("Static IP / DHCP: "));
        dhcpRow.add(dhcpCombo);
        generalPanel.add(dhcpRow);

        ipRow.setLayout(new GridLayout(1, 2));
        ipRow.add(new JLabel("IP: "));
        ipRow.add(ipField);
        generalPanel.add(ipRow);

        localPortRow.setLayout(new GridLayout(1, 2));
	    localPortRow.add(new JLabel("Local Port: "));
        localPortRow.add(localPortField);
        generalPanel.add(localPortRow);

        netmaskRow.setLayout(new GridLayout(1, 2));
        netmaskRow.add(new JLabel("Netmask: "));
        netmaskRow.add(netmaskField);
        generalPanel.add(netmaskRow);

        gatewayRow.setLayout(new GridLayout(1, 2));
        gatewayRow.add(new JLabel("Gateway: "));
        gatewayRow.add(gatewayField);
        generalPanel.add(gatewayRow);

        dnsRow.setLayout(new GridLayout(1, 2));
        dnsRow.add(new JLabel("DNS Server: "));
        dnsRow.add(dnsField);
        generalPanel.add(dnsRow);

        //WLAN JOIN MODE
        joinModeCombo.addItem("Manual");
        // Item order sets the join number sent by configureWifiModule, which remaps only the last
        // entry.
        joinModeCombo.addItem("Automatic join SSID");
        joinModeCombo.addItem("Auto join any network");
        joinModeCombo.addItem("Create ADHOC network");
        // The default is Automatic join SSID, at index 1.
        joinModeCombo.setSelectedIndex(1);

        joinModeRow.setLayout(new GridLayout(1, 2));
        joinModeRow.add(new JLabel("Join Mode: "));
        joinModeRow.add(joinModeCombo);
        generalPanel.add(joinModeRow);

        //WLAN Channel
        channelCombo.addItem("0 - Auto scan all channels");
        // Adds 1 through 12, so the combo holds 13 items and each index equals the channel number
        // sent by "set wlan channel". Index 0 is the auto-scan entry.
        for (int i2 = 1; i2 < 13; i2++) {
        	channelCombo.addItem(String.valueOf(i2));
		}
        channelCombo.setSelectedIndex(0);

        channelRow.setLayout(new GridLayout(1, 2));
        channelRow.add(new JLabel("WLAN Channel: "));
        channelRow.add(channelCombo);
        generalPanel.add(channelRow);

        //WLAN Security Mode
        securityCombo.addItem("Open");
        // As with dhcpCombo, the index is the number sent. configureWifiModule sends "set wlan
        // auth <index>", so Open is 0 and WPA2-PSK is 4.
        securityCombo.addItem("WEP-128 (NOT SECURE!)");
        securityCombo.addItem("WPA1");
        securityCombo.addItem("Mixed WPA1 & WPA2-PSK");
        securityCombo.addItem("WPA2-PSK");
        // The default is index 3, Mixed WPA1 & WPA2-PSK.
        securityCombo.setSelectedIndex(3);

        securityRow.setLayout(new GridLayout(1, 2));
        securityRow.add(new JLabel("Security Mode: "));
        securityRow.add(securityCombo);
        generalPanel.add(securityRow);

        //WLAN Passphrase
        passphraseRow.setLayout(new GridLayout(1, 2));
        passphraseRow.add(new JLabel("WPA Passphrase: "));
        passphraseRow.add(passphraseField);
        generalPanel.add(passphraseRow);


        //Device ID
        deviceIdRow.setLayout(new GridLayout(1, 2));
        // configureWifiModule sends the device ID only when it has 1 to 32 characters, and refuses
        // one that contains a space.
        deviceIdRow.add(new JLabel("Device ID: "));
        deviceIdRow.add(deviceIdField);
        generalPanel.add(deviceIdRow);

        configButton.addActionListener(this);
        // This command string links the button to the first branch of actionPerformed, so changing
        // one means changing the other. The same holds for every setActionCommand in this
        // constructor whose listener is this frame.
        configButton.setActionCommand("CONFIGURE_WIFI_MODULE");
        // FlowLayout.LEADING keeps the button at its preferred size at the start of the row
        // instead of stretching it.
        configButtonRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        configButtonRow.add(configButton);
        JPanel panel;
        (panel = new JPanel()).setSize(10, 10);
        configButtonRow.setSize(250, 30);
        generalPanel.add(configButtonRow);

        //-------------------------CONFIG SCRIPTS------------------------------
        scriptsContainer.setLayout( new BoxLayout( scriptsContainer, BoxLayout.Y_AXIS));

        runScriptButton.setActionCommand("WIFI_RUN_SCRIPT");
        runScriptButton.addActionListener(this);

        initialConfigButton.setActionCommand("INITIAL_WIFI_CONFIGURE_9600");
        // These two buttons report to App.fileListPanel, not to this frame, so their commands
        // never reach actionPerformed.
        initialConfigButton.addActionListener(App.fileListPanel);

        defaultConfigButton.setActionCommand("WIFI_CONFIGURE");
        defaultConfigButton.addActionListener(App.fileListPanel);

        // WIFI_FACTORY_RESET sends a fixed factory reset list at once. Unlike UPDATE_LOCAL_FTP, no
        // confirmation dialog is shown first.
        factoryResetButton.setActionCommand("WIFI_FACTORY_RESET");
        factoryResetButton.addActionListener(this);

        enableMultipointButton.setActionCommand("ENABLE_MULTIPOINT_MODE");
        enableMultipointButton.addActionListener(this);

        disableMultipointButton.setActionCommand("DISABLE_MULTIPOINT_MODE");
        disableMultipointButton.addActionListener(this);

        // X_AXIS places the label and the path field side by side; the trailing spaces in the
        // label text pad the gap between them.
        scriptPathRow.setLayout( new BoxLayout( scriptPathRow, BoxLayout.X_AXIS));
        scriptPathRow.add(new JLabel("Script Path:   "));
        scriptPathRow.add(scriptPathField);

        runScriptRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        runScriptRow.add(runScriptButton);
        // From top to bottom the scripts tab holds the path row, the run button, then the default
        // config, initial config, factory reset and reset boot rows.
        scriptsContainer.add( scriptPathRow );
        scriptsContainer.add( runScriptRow );

        defaultConfigRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        defaultConfigRow.add(defaultConfigButton);
        scriptsContainer.add(defaultConfigRow);

        initialConfigRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        initialConfigRow.add(initialConfigButton);
        scriptsContainer.add(initialConfigRow);

        factoryResetRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        factoryResetRow.add(factoryResetButton);
        scriptsContainer.add(factoryResetRow);

        resetBootRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        resetBootRow.add(resetBootButton);
        scriptsContainer.add(resetBootRow);

        // The FlowLayout wrapper lets scriptsContainer keep its preferred size at the top left of
        // the tab instead of stretching to fill it. bootPanel and selftestPanel use the same
        // wrapper.
        scriptsPanel.setLayout( new FlowLayout( FlowLayout.LEADING ) );
        scriptsPanel.setBorder(UiBorders.panelBorder);
        scriptsPanel.add( scriptsContainer );

        //--------------------BOOT SETTINGS-------------------------------------
        bootContainer.setLayout( new BoxLayout( bootContainer, BoxLayout.Y_AXIS));

        // RESET_BOOT_SETTINGS runs configureBootSettings on a new controller without assigning
        // settings or changedIndices.
        resetBootButton.setActionCommand("RESET_BOOT_SETTINGS");
        resetBootButton.addActionListener(this);

        enableLcdButton.setActionCommand("ENABLE_LCD");
        enableLcdButton.addActionListener(this);

        disableLcdButton.setActionCommand("DISABLE_LCD");
        disableLcdButton.addActionListener(this);

        // Both autostart buttons lead to step 8. They differ only in the value they set in
        // autostartEnabled.
        enableAutostartButton.setActionCommand("ENABLE_AUTOSTART");
        enableAutostartButton.addActionListener(this);

        disableAutostartButton.setActionCommand("DISABLE_AUTOSTART");
        disableAutostartButton.addActionListener(this);

        // Both GPIO buttons start step 12. They differ only in cmdGpioEnabled, which step 13
        // writes into the boot settings block.
        enableCmdGpioButton.setActionCommand("ENABLE_CMD_GPIO");
        enableCmdGpioButton.addActionListener(this);

        disableCmdGpioButton.setActionCommand("DISABLE_CMD_GPIO");
        disableCmdGpioButton.addActionListener(this);

        bootResetRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        // A Swing component can have only one parent, so adding resetBootButton here removes it
        // from resetBootRow on the Config Scripts tab. The button appears on the Boot tab only,
        // and resetBootRow stays empty.
        bootResetRow.add(resetBootButton);
        bootContainer.add(bootResetRow);

        lcdRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        lcdRow.add(disableLcdButton);
        lcdRow.add(enableLcdButton);
        bootContainer.add(lcdRow);

        autostartRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        autostartRow.add(disableAutostartButton);
        autostartRow.add(enableAutostartButton);
        bootContainer.add(autostartRow);

        bootWaitRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        bootWaitRow.add(new JLabel("Boot wait time (Autostart):  "));
        bootWaitRow.add(bootWaitField);
        bootContainer.add(bootWaitRow);

        gpioRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        gpioRow.add(enableCmdGpioButton);
        gpioRow.add(disableCmdGpioButton);
        bootContainer.add(gpioRow);

        // UPDATE_LOCAL_FTP asks the user for confirmation, then starts App.ftpServer and step 9.
        updateFirmwareButton.setActionCommand("UPDATE_LOCAL_FTP");
        updateFirmwareButton.addActionListener(this);

        ftpRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        ftpRow.add(updateFirmwareButton);
        bootContainer.add(ftpRow);

        // CONFIG_CUSTOM_BAUDRATE disconnects App.wifiConnection if it is connected, then starts
        // step 10, which leads to step 11.
        configBaudrateButton.setActionCommand("CONFIG_CUSTOM_BAUDRATE");
        configBaudrateButton.addActionListener(this);

        // Adds column 0 as text in table order. This order is what makes baudrateCombo's index a
        // valid row of baudrateTable.
        for (int i2 = 0; i2 < baudrateTable.length; i2++) {
        	baudrateCombo.addItem(""+baudrateTable[i2][0]);
        }

        baudrateRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        baudrateRow.add(new JLabel("WIFI Baudrate: "));
        baudrateRow.add(baudrateCombo);
        baudrateRow.add(new JLabel("Baud "));
        baudrateRow.add(configBaudrateButton);
        bootContainer.add(baudrateRow);

        bootPanel.setBorder(UiBorders.panelBorder);
        bootPanel.setLayout( new FlowLayout( FlowLayout.LEADING ) );
        bootPanel.setBorder(UiBorders.panelBorder);
        bootPanel.add(bootContainer);

        //------------------SELFTEST PANEL---------------------------------
        selftestContainer.setLayout( new BoxLayout( selftestContainer, BoxLayout.Y_AXIS));

        // The item index 0 to 2 is stored in selftestTestMode. Index 0 is the FACTORY mode that
        // the tab's notice warns against for home use.
        testModeCombo.addItem("FACTORY");
        testModeCombo.addItem("At Home (User Settings, user RSSI)");
        testModeCombo.addItem("At Home (User Settings, any RSSI)");

        testModeRow.setLayout(new GridLayout(1, 2));
        testModeRow.add(new JLabel("Test Mode: "));
        testModeRow.add(testModeCombo);
        selftestContainer.add(testModeRow);


        //testSubnetField
        testSubnetRow.setLayout(new GridLayout(1, 2));
        testSubnetRow.add(new JLabel("Use IP Subnet (\"192.168.10.\"):"));
        testSubnetRow.add(testSubnetField);
        selftestContainer.add(testSubnetRow);

        //fixedIpField
        fixedIpRow.setLayout(new GridLayout(1, 2));
        fixedIpRow.add(new JLabel("Use fixed IP (HOME usage):"));
        fixedIpRow.add(fixedIpField);
        selftestContainer.add(fixedIpRow);

        //testNetmaskField
        testNetmaskRow.setLayout(new GridLayout(1, 2));
        testNetmaskRow.add(new JLabel("Use Netmask:"));
        testNetmaskRow.add(testNetmaskField);
        selftestContainer.add(testNetmaskRow);

        //testSsidRow
        testSsidRow.setLayout(new GridLayout(1, 2));
        testSsidRow.add(new JLabel("Test SSID:"));
        testSsidRow.add(testSsidField);
        selftestContainer.add(testSsidRow);

        //testSecurityRow
        testSecurityCombo.addItem("Open");
        testSecurityCombo.addItem("WEP-128 (NOT SECURE!)");
        testSecurityCombo.addItem("WPA1");
        testSecurityCombo.addItem("Mixed WPA1 & WPA2-PSK");
        testSecurityCombo.addItem("WPA2-PSK");
        // Index 3 is shown only until loadSelftestSettings applies selftestSecurityMode, whose
        // default is 0, Open.
        testSecurityCombo.setSelectedIndex(3);

        testSecurityRow.setLayout(new GridLayout(1, 2));
        testSecurityRow.add(new JLabel("Security Mode:"));
        testSecurityRow.add(testSecurityCombo);
        selftestContainer.add(testSecurityRow);

        //testPassphraseRow
        testPassphraseRow.setLayout(new GridLayout(1, 2));
        testPassphraseRow.add(new JLabel("WPA Passphrase:"));
        testPassphraseRow.add(testPassphraseField);
        selftestContainer.add(testPassphraseRow);

        //firmwareModeRow
        firmwareModeCombo.addItem("Update Firmware always");
        // Index 0 means update always and index 1 means no update; storeSelftestSettings copies
        // the index into selftestFirmwareMode.
        firmwareModeCombo.addItem("Do not update Firmware");

        firmwareModeRow.setLayout(new GridLayout(1, 2));
        firmwareModeRow.add(new JLabel("Firmware Update Mode: "));
        firmwareModeRow.add(firmwareModeCombo);
        selftestContainer.add(firmwareModeRow);

    	//--------------store selftest settings button-----------------------
        storeSelftestButton.addActionListener(this);
        // STORE_SELFTEST_SETTINGS is handled in actionPerformed, which stores the widgets and then
        // saves the config.
        storeSelftestButton.setActionCommand("STORE_SELFTEST_SETTINGS");
        storeRow.setLayout(new FlowLayout(FlowLayout.LEADING));
        storeRow.add(storeSelftestButton);

        JPanel panel2 = new JPanel();
        panel.setSize(10, 10);

        storeRow.setSize(250, 30);
        selftestContainer.add(storeRow);

        selftestPanel.setBorder(UiBorders.panelBorder);
        selftestPanel.setLayout( new FlowLayout( FlowLayout.LEADING ) );
        selftestPanel.setBorder(UiBorders.panelBorder);
        // JLabel renders text that begins with <html> as HTML, so the <br> tags split the notice
        // into lines above the selftest fields.
        selftestPanel.add(new JLabel("<html><body>Here you can configure the full automatic test routine.<br>"
        		+ "For Home use, please DO NOT choose any setting that<br>"
        		+ "says \"FACTORY\"! This will result in failed test!<br>"
        		+ "ATTENTION: The used WLAN Router must be configured properly!<br>"
        		+ "You must use STATIC IP, it will not work otherwise!<br></body></html>"));
        selftestPanel.add(selftestContainer);




        // Tabs are added in this order, and the first tab added becomes the selected one, so the
        // window opens on General Settings.
        settingsTabs.addTab( "General Settings", generalPanel );
        settingsTabs.addTab( "Config Scripts", scriptsPanel );
        settingsTabs.addTab( "Boot", bootPanel );
        settingsTabs.addTab( "Selftest", selftestPanel );

        // The tab strip itself does not take keyboard focus.
        settingsTabs.setFocusable(false);



        // BorderLayout.CENTER gives the tabbed pane the whole content area of the frame.
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(settingsTabs, BorderLayout.CENTER);

        setContentPane(contentPanel);
    }

    /**
     * Dispatches on the action command string through an if-else chain. Most branches call
     * connectComPort when the serial port is closed and then test isOpen again, because the
     * connect attempt can fail, and nothing should be sent then. A branch either sends a command
     * list at once, or sets pendingStep and calls startPendingStep so the blocking work runs on
     * another thread. Action events run on the event dispatch thread, so the 250 ms sleeps in the
     * baud rate and deinstall branches hold the window for that long.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // Every command is logged before anything else happens, including commands that match no
        // branch.
        App.statusLog.debug("Preferences.actionPerformed: " + e.getActionCommand());

        // Whichever button was pressed, the previous controller's timer is stopped before the new
        // action starts.
        if (bootController != null) {
            bootController.stopTimer();
        }

//#####################################################  WIFI CONFIG BUTTON ####################################################
        if (e.getActionCommand().equals("CONFIGURE_WIFI_MODULE")) {
            // If connectComPort leaves the port closed, the second test fails and the branch ends
            // without starting anything.
            if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
            }
            if (App.serialDriver.isOpen()) {
                // ConfigWifiRunnable receives this frame and runs on its own thread, so the event
                // thread is not held while it works.
                new Thread(new ConfigWifiRunnable(this)).start();
            }
        }
        else if(e.getActionCommand().equals("STORE_SELFTEST_SETTINGS")) {
        	// App.saveWifiConfig runs even if storeSelftestSettings returned early, so only the
        	// fields accepted up to that point are saved as new values.
        	storeSelftestSettings();
        	App.saveWifiConfig();
        }
//#####################################################  WIFI RUN SCRIPT BUTTON ####################################################
        else if (e.getActionCommand().equals("WIFI_RUN_SCRIPT")) {
            if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
	        }
            if (App.serialDriver.isOpen() && scriptPathField.getText() != null) {
            	// Unlike the step methods, this branch never calls addListener, so the script
            	// run's results are not passed to this frame's onResult.
            	bootController = new BootloadController();
            	bootController.setComPort(App.serialDriver);
            	// The script path goes to configureWifi as typed; WifiConfigTask reports a missing file.
            	bootController.configureWifi(scriptPathField.getText());
            }
        }
//#####################################################  RUN FACTORY RESET BUTTON ####################################################
        else if(e.getActionCommand().equals("WIFI_FACTORY_RESET")) {
        	if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
            }
	        if (App.serialDriver.isOpen()) {
	            // The busy state is set only after the port has opened. RESET_BOOT_SETTINGS and
	            // the later branches set it before they try to connect.
	            App.statusLog.print("WLAN Module perform factory reset.", Color.yellow);
	            App.mainFrame.setState(App.busyState);
	            //perform factory reset
	            Vector wifi_confVect = new Vector();
	    		// The list mixes module commands with ### entries, and all of them go to
	    		// configureWifiCommands together: two ### DELAY entries, factory RESET, three ###
	    		// DELAY entries and reboot. Step 7 builds the same list.
	    		wifi_confVect.add("### DELAY");
	    		wifi_confVect.add("### DELAY");
	    		wifi_confVect.add("factory RESET");
	    		wifi_confVect.add("### DELAY");
	    		wifi_confVect.add("### DELAY");
	    		wifi_confVect.add("### DELAY");
	    		wifi_confVect.add("reboot");

		        // Every entry is echoed to the status log before the list is sent, so the log
		        // shows the script in order.
		        for (Iterator i = wifi_confVect.iterator(); i.hasNext();) {
		    		App.statusLog.println((String) i.next());
		    	}

	            bootController = new BootloadController();
	            bootController.setComPort(App.serialDriver);
	            bootController.configureWifiCommands(wifi_confVect);
	        }
        }
//#####################################################  ENABLE MULTIPOINT MODE BUTTON ####################################################
        else if (e.getActionCommand().equals("ENABLE_MULTIPOINT_MODE")) {
            if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
	        }
            if (App.serialDriver.isOpen()) {
	            // ENABLE_MULTIPOINT_MODE calls configureBootSettings on a new controller without
	            // assigning a settings block.
	            bootController = new BootloadController();
	            bootController.setComPort(App.serialDriver);
	            bootController.configureBootSettings();
	        }
        }
        else if (e.getActionCommand().equals("DISABLE_MULTIPOINT_MODE")) {
            if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
	        }
            if (App.serialDriver.isOpen()) {
	            bootController = new BootloadController();
	            bootController.setComPort(App.serialDriver);
	        }
        }
//#####################################################  RESET BOOT SETTINGS BUTTON ####################################################
        else if (e.getActionCommand().equals("RESET_BOOT_SETTINGS")) {
        	// The busy state is set before the connect attempt, so it is set even when the port
        	// stays closed.
        	App.mainFrame.setState(App.busyState);

        	if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
            }
            if (App.serialDriver.isOpen()) {
            	bootController = new BootloadController();
            	bootController.setComPort(App.serialDriver);
            	bootController.configureBootSettings();
            }
        }
//#####################################################  INSTALL 2ND STAGE BOOTLOADER BUTTON ####################################################
        else if (e.getActionCommand().equals("INSTALL_2ND_STAGE_BOOT")) {
          App.mainFrame.setState(App.busyState);

          if (!App.serialDriver.isOpen()) {
              App.fileListPanel.connectComPort();
          }
          if (App.serialDriver.isOpen()) {
          	bootController = new BootloadController();
          	bootController.setComPort(App.serialDriver);
          	// Step 1 starts the install chain. Its module information request ends with "GET WLAN
          	// INFOS DONE!", which onResult turns into step 2, and onTaskSuccess at step 2 starts
          	// step 3.
          	pendingStep = 1;
          	startPendingStep();
          }
        }
//#####################################################  CONFIG WIFI BAUDRATE  BUTTON ####################################################
        else if (e.getActionCommand().equals("CONFIG_CUSTOM_BAUDRATE")) {
          App.mainFrame.setState(App.busyState);

          if (!App.serialDriver.isOpen()) {
              App.fileListPanel.connectComPort();
          }
          if (App.serialDriver.isOpen()) {
        	  // The WiFi connection is closed before the baud rate change, and a 250 ms pause
        	  // separates that from the first command of step 10.
        	  if (App.wifiConnection.isConnected()) {
        		  App.wifiConnection.disconnect();
        	  }
        	  try {
        			Thread.sleep(250);
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		}
          	bootController = new BootloadController();
          	bootController.setComPort(App.serialDriver);
          	// Step 10 sends the new rate to the module. "CONFIGURE DONE!" at step 10 makes
          	// onResult pulse reset and start step 11, which passes the matching column 1 value to
          	// setWifiBaudrate.
          	pendingStep = 10;
          	startPendingStep();
          }


        }
//#####################################################  DEINSTALL 2ND STAGE BOOTLOADER BUTTON ####################################################
        else if (e.getActionCommand().equals("DEINSTALL_2ND_STAGE_BOOT")) {
        	App.mainFrame.setState(App.busyState);

        	if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
            }
            if (App.serialDriver.isOpen()) {
            	 	// This first controller is detached and replaced a few lines below, before any
            	 	// command is sent.
            	 	bootController = new BootloadController();
                    bootController.setComPort(App.serialDriver);

                    char[] settings = null;
                    App.statusLog.print("Reset Boot Settings....", Color.yellow);
            	 	// boot settings block sent to the bootloader
            	 	settings = new char[30];
            	 	// The block has 30 chars, starts with '*' and holds only fixed values, so
            	 	// unlike the block built in step 3 it needs no loaded program.
            	 	settings[ 0] = '*';
            	 	settings[ 1] = 0xFF; settings[ 2] = 0x00;
            	 	settings[ 3] = 0x00; settings[ 4] = 0x80;
            	 	settings[ 5] = 0x01; settings[ 6] = 0x02;
            	 	settings[ 7] = 0x01; settings[ 8] = 0x00;
            	 	settings[ 9] = 0x01; settings[10] = 0x00;
            	 	settings[11] = 0xFF; settings[12] = 0xFF;
            	 	settings[13] = 0x00; settings[14] = 0x00;
            	 	settings[15] = 0xA0; settings[16] = 0xBF; settings[17] = 0xBD;
            	 	settings[18] = 0x00; settings[19] = 0xFA;
            	 	settings[20] = 0x2F;
            	 	settings[21] = 0xFF;
            	 	settings[22] = 0x00;
            	 	settings[23] = 0x00;
            	 	settings[24] = 0x00;
            	 	settings[25] = 0x00;
            	 	settings[26] = 0x00;
            	 	settings[27] = 0x00; settings[28] = 0x00;
            	 	settings[29] = 0x00;

            	 	try {
            			Thread.sleep(250);
            		} catch (Exception ex) {
            			ex.printStackTrace();
            		}

            	 	App.statusLog.print("Config Boot Settings....2", Color.yellow);

                    // bootController is the instance created above, so this test always passes.
                    // That instance is reset and removed from serialDriver's listeners before its
                    // replacement is made.
                    if (bootController != null) {
                        bootController.resetResponse();
                        App.serialDriver.removeListener(bootController);
                    }
            	 	bootController = new BootloadController();
            	 	bootController.setComPort(App.serialDriver);
                    // With fileListPanel and this frame both added as listeners, the results of
                    // this run reach onResult here as well.
                    bootController.addListener(App.fileListPanel);
                    bootController.addListener(this);
                    // The block is passed through the settings field before configureBootSettings
                    // runs. Only settings is assigned; changedIndices and reconfigure are not set.
                    bootController.settings = settings;
                    App.fileListPanel.setBusy(true);
            	 	bootController.configureBootSettings();

            }
        }
//#####################################################  DISABLE LCD  BUTTON ####################################################
        else if (e.getActionCommand().equals("DISABLE_LCD")) {
        	App.mainFrame.setState(App.busyState);

        	if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
            }
            if (App.serialDriver.isOpen()) {
            	// The old controller is reset and removed from serialDriver's listeners before its
            	// replacement is created, so it is no longer registered there once the new one is
            	// in use.
            	if (bootController != null) {
            		bootController.resetResponse();
                	App.serialDriver.removeListener(bootController);
                }
            	bootController = new BootloadController();
                bootController.setComPort(App.serialDriver);
                // DISABLE_LCD and ENABLE_LCD differ only in the flag they pass to setLeds.
                bootController.setLeds(false);
            }


        }
//#####################################################  ENABLE LCD  BUTTON ####################################################
        else if (e.getActionCommand().equals("ENABLE_LCD")) {
        	App.mainFrame.setState(App.busyState);

        	if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
            }
            if (App.serialDriver.isOpen()) {
            	if (bootController != null) {
            		bootController.resetResponse();
                	App.serialDriver.removeListener(bootController);
                }
            	bootController = new BootloadController();
                bootController.setComPort(App.serialDriver);
                bootController.setLeds(true);
            }
        }
//#####################################################  ENABLE AUTOSTART BUTTON ####################################################
        else if (e.getActionCommand().equals("ENABLE_AUTOSTART")) {
        	App.mainFrame.setState(App.busyState);

        	if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
            }
            if (App.serialDriver.isOpen()) {
            	if (bootController != null) {
            		bootController.resetResponse();
                	App.serialDriver.removeListener(bootController);
                }
            	bootController = new BootloadController();
                bootController.setComPort(App.serialDriver);
                // active is cleared on this controller, but step 8 resets it and builds its own
                // controller anyway.
                bootController.active = false;
                // The flag is set before the thread starts, so step 8 reads the new value.
                autostartEnabled = true;
                // Step 8 runs on a new thread, so this branch returns at once.
                pendingStep = 8;
                startPendingStep();
            }


        }
//#####################################################  DISABLE AUTOSTART  BUTTON ####################################################
        else if (e.getActionCommand().equals("DISABLE_AUTOSTART")) {
        	App.mainFrame.setState(App.busyState);

        	if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
            }
            if (App.serialDriver.isOpen()) {
            	if (bootController != null) {
            		bootController.resetResponse();
                	App.serialDriver.removeListener(bootController);
                }
            	bootController = new BootloadController();
                bootController.setComPort(App.serialDriver);
                bootController.active = false;
                autostartEnabled = false;
                pendingStep = 8;
                startPendingStep();
            }
        }
//#####################################################  ENABLE CMD PIN BUTTON  ####################################################
        else if (e.getActionCommand().equals("ENABLE_CMD_GPIO")) {
        	App.mainFrame.setState(App.busyState);

        	if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
            }
            if (App.serialDriver.isOpen()) {
            	if (bootController != null) {
            		bootController.resetResponse();
                	App.serialDriver.removeListener(bootController);
                }
            	bootController = new BootloadController();
                bootController.setComPort(App.serialDriver);
                bootController.active = false;
                // As with autostart, the flag is set before step 12 starts; step 13 reads it
                // later, after step 12's "CONFIGURE DONE!".
                cmdGpioEnabled = true;
                pendingStep = 12;
                startPendingStep();
            }
        }
//#####################################################  DISABLE CMD PIN  BUTTON  ####################################################
        else if (e.getActionCommand().equals("DISABLE_CMD_GPIO")) {
        	App.mainFrame.setState(App.busyState);

        	if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
            }
            if (App.serialDriver.isOpen()) {
            	if (bootController != null) {
            		bootController.resetResponse();
                	App.serialDriver.removeListener(bootController);
                }
            	bootController = new BootloadController();
                bootController.setComPort(App.serialDriver);
                bootController.active = false;
                cmdGpioEnabled = false;
                pendingStep = 12;
                startPendingStep();
            }
        }
//#####################################################  WIFI LOCAL FTP UPDATE  BUTTON ####################################################
        else if (e.getActionCommand().equals("UPDATE_LOCAL_FTP")) {
            //UPDATE FUNCTIONALIY
            final Object[] buttonLabels = new Object[2];
            buttonLabels[0] = "Yes, UPDATE FIRMWARE!";
            buttonLabels[1] = "NO, CANCEL!";
            // showOptionDialog blocks until the user answers. With custom labels it returns the
            // index of the chosen label, and buttonLabels[0] is the default button.
            int choice = JOptionPane.showOptionDialog(
                    App.mainFrame,
                    "Are you sure that you want to update the WIFI Module\n" +
                    "Firmware using the LOCAL file in\n config/ftp_home/public/ ?\n" +
                    "The WIFI Connection MUST be functional for this!",
                    "Are you sure?",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    buttonLabels,
                    buttonLabels[0]
            );

            // Index 1 is "NO, CANCEL!". Closing the dialog returns JOptionPane.CLOSED_OPTION (-1),
            // which cancels just like index 1; only index 0 updates.
            if (choice != 0) { //cancel update
            	//no update
            }
            else {
            	 App.mainFrame.setState(App.busyState);

            	 if (!App.serialDriver.isOpen()) {
            		App.fileListPanel.connectComPort();
                }
                if (App.serialDriver.isOpen()) {
                	// ftpServer is prepared and started before step 9 begins the update.
                	App.ftpServer.initServer();
                	App.ftpServer.startServer();
                	// Step 9 starts the update through the controller. onResult ends the chain on
                	// "FIRMWARE UPDATE DONE!" or "UPDATE FAILED!" while pendingStep is still 9.
                	pendingStep = 9;
                	startPendingStep();
                }
            }
        }
//#####################################################  CLOSE BUTTON  BUTTON ####################################################
        else if(e.getActionCommand().equals("CANCEL")) {
        	// The frame is hidden, not disposed, so its field values remain the next time it is
        	// shown.
        	setVisible(false);
        }
    }


    /**
     * Each call starts a new thread with a StepRunnable for this frame and returns at once.
     * Callers set pendingStep before they call it, because runPendingStep chooses its work from
     * that field.
     */
    private void startPendingStep() {
        new Thread(new StepRunnable(this)).start();
    }

    /**
     * Performs the action for the current pendingStep. Most steps detach the previous controller,
     * build a new one, register listeners and start one controller operation, then leave
     * pendingStep for onResult or onTaskSuccess to advance. Steps 1 and 7 change it themselves, 1
     * to 2 and 7 to 0. Steps 2 and 3 sleep, so whichever thread calls this method is blocked for
     * those pauses. Values not listed as cases do nothing.
     */
    public final void runPendingStep() {
		// Shared by the cases that build a 30-char boot settings block: 3, 8 and 13.
		char[] settings;
    	switch (pendingStep) {
		// Step 1 requests module information with quiet set to 1 and this frame added as a
		// listener.
		case 1:
            App.statusLog.print("Get WLAN Module Infos....", Color.yellow);
            if (bootController != null) {
        		bootController.resetResponse();
            	App.serialDriver.removeListener(bootController);
            }
            bootController = new BootloadController();
            bootController.quiet = 1;
            bootController.setComPort(App.serialDriver);
            bootController.addListener(this);

            bootController.activateWifiPassthroughResetInfo();
            // pendingStep becomes 2 right after the request is sent. onResult accepts "GET WLAN
            // INFOS DONE!" at step 1 or 2, because the result may arrive before or after this
            // assignment.
            pendingStep = 2;
            return;
		case 2:
			// Step 2 reconnects if needed, pulses the reset line, loads the program file and
			// uploads it.
			if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
            }
            if (App.serialDriver.isOpen()) {
            	//hold reset line
				App.serialDriver.setReset(true);
				// The reset line stays set for 100 ms between setReset(true) and setReset(false).
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				App.serialDriver.setReset(false);
			}
			try {
				// The relative path is resolved against the process's working directory, so the
				// program must be started from the directory this path expects.
				hexLoader.load("../../../RP6/BOOTLOAD/RP6_M256_WIFI_BOOTLOADER/MULTI_POINT/RP6_M256_BOOTLOADER_2nd_stage/boot_makefile/RP6M256Bootloader_2nd.hex");

				// Each value is logged in decimal and hex. For example, a start address of 122880
				// prints as "122880 : 0x1e000".
				App.statusLog.println(" #################################################### ");
				App.statusLog.println("--> start " + hexLoader.hexFile.startAddress + " : 0x"
						+ Integer.toHexString(hexLoader.hexFile.startAddress));
				App.statusLog.println("--> end   " + hexLoader.hexFile.endAddress + " : 0x"
						+ Integer.toHexString(hexLoader.hexFile.endAddress));
				App.statusLog.println("--> size  " + hexLoader.hexFile.data.size() + " : 0x"
						+ Integer.toHexString(hexLoader.hexFile.data.size()));
				App.statusLog.println("--> crc16 " + hexLoader.hexFile.crc + " : 0x"
						+ Integer.toHexString(hexLoader.hexFile.crc));

			} catch (FileNotFoundException ex) {
				// hexFile is cleared so the check after the pause skips the upload. pendingStep
				// then stays 2, and this method starts no further step.
				hexLoader.hexFile = null;
				App.showError(App.messages.getString("error.fileNotFound") + "config/boot/RP6M256Bootloader_2nd_stage.hex)", App.messages.getString("error.msgTitle"), 13);
			} catch (Exception e) {
				// Any other load failure is logged as a format error and handled the same way,
				// with a different error code.
				hexLoader.hexFile = null;
				App.statusLog.logException(e, "WRONG HEX FORMAT ERROR");
				App.showError(App.messages.getString("mod.loader.dialog.errWrongHexFormat") + "config/boot/RP6M256Bootloader_2nd_stage.hex)", App.messages.getString("error.msgTitle"), 14);
			}
			try {
				// This pause runs whether or not the file loaded.
				Thread.sleep(250);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (hexLoader.hexFile != null) {
				if (!App.serialDriver.isOpen()) {
	                App.fileListPanel.connectComPort();
	            }
	            if (App.serialDriver.isOpen()) {
	            	// Same replacement pattern as elsewhere: the step 1 controller is reset and
	            	// detached before the upload controller is built.
	            	if (bootController != null) {
	            		bootController.resetResponse();
	                	App.serialDriver.removeListener(bootController);
	                }
	            	bootController = new BootloadController();
	            	bootController.setComPort(App.serialDriver);
	                bootController.addListener(App.fileListPanel);
	                bootController.addListener(this);
	                App.fileListPanel.setBusy(true);

	            	 // protectionOff is set before uploadProgram. When onTaskSuccess later sees
	            	 // step 2, it starts step 3.
	            	 bootController.protectionOff = true;
	            	 bootController.uploadProgram(hexLoader.hexFile);
	            	// The return ends the step once the upload is handed to the controller. The
	            	// break below is reached only when the file failed to load or the port stayed
	            	// closed.
	            	return;
	            }
			}
			break;
		case 3:
			// Step 3 writes a boot settings block that describes the program uploaded in step 2.
			App.statusLog.print("Config Boot Settings....", Color.yellow);
			if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
	        }
            if (App.serialDriver.isOpen()) {
            	 // Step 3 reads hexLoader.hexFile from step 2. It is only started from
            	 // onUploadComplete, which follows the upload of a non-null program.
            	 settings = null;

            	 // boot settings block with the address range and checksum of the loaded program
            	 settings = new char[30];
            	 settings[ 0] = '*';
            	 settings[ 1] = 0xFF; settings[ 2] = 0x0F;
            	 // Bytes 3 and 4 hold startAddress halved, low byte first. For startAddress
            	 // 0x1E000 the halved value is 0xF000, giving 0x00 and 0xF0.
            	 settings[ 3] = (char) ((hexLoader.hexFile.startAddress >> 1) & 0xFF); settings[ 4] = (char) ((hexLoader.hexFile.startAddress >> 9) & 0xFF);
            	 settings[ 5] = 0x01; settings[ 6] = 0x02;
            	 settings[ 7] = 0x01; settings[ 8] = 0x00;
            	 settings[ 9] = 0x01; settings[10] = 0x01;
            	 // Bytes 11 and 12, and again 14 and 15, hold startAddress itself, low byte first.
            	 // Only bits 0 to 15 fit, so 0x1E000 gives 0x00 and 0xE0.
            	 settings[11] = (char)  (hexLoader.hexFile.startAddress & 0xFF); settings[12] = (char) ((hexLoader.hexFile.startAddress >> 8) & 0xFF);
            	 settings[13] = 0x00; settings[14] = (char)  (hexLoader.hexFile.startAddress & 0xFF);
            	 // Bytes 16 and 17 hold endAddress, and bytes 19 and 20 hold the crc, each low
            	 // byte first. A crc of 0xBEEF gives 0xEF, then 0xBE.
            	 settings[15] = (char) ((hexLoader.hexFile.startAddress >> 8) & 0xFF); settings[16] = (char)  (hexLoader.hexFile.endAddress & 0xFF);
            	 settings[17] = (char) ((hexLoader.hexFile.endAddress >> 8) & 0xFF); settings[18] = 0x01;
            	 settings[19] = (char)  (hexLoader.hexFile.crc & 0xFF); settings[20] = (char) ((hexLoader.hexFile.crc >> 8) & 0xFF);
            	 settings[21] = 0xFF; settings[22] = 0x00;
            	 settings[23] = 0x00; settings[24] = 0x00;
            	 settings[25] = 0x00; settings[26] = 0x00;
            	 settings[27] = 0x00; settings[28] = 0x00;
            	 settings[29] = 0x00;

            	 	try {
            			Thread.sleep(250);
            		} catch (Exception ex) {
            			ex.printStackTrace();
            		}

            	 	App.statusLog.print("Config Boot Settings....2", Color.yellow);

                    if (bootController != null) {
                        bootController.resetResponse();
                        App.serialDriver.removeListener(bootController);
                    }
            	 	bootController = new BootloadController();
            	 	bootController.setComPort(App.serialDriver);
                    bootController.addListener(App.fileListPanel);
                    bootController.addListener(this);
                    // Only settings is assigned here. Unlike steps 8 and 13, changedIndices and
                    // reconfigure are not set.
                    bootController.settings = settings;
                    App.fileListPanel.setBusy(true);
            	 	bootController.configureBootSettings();

			}
			// pendingStep stays 3. "FINISHED!" and most other keys that reach onResult then set it
			// to 0.
			break;
		case 7:
            // Step 7 sends the same factory reset list as the WIFI_FACTORY_RESET button, but with
            // quiet set to 1 and this frame as a listener, and it clears pendingStep right after
            // sending.
            App.statusLog.print("WLAN Module perform factory reset if required...", Color.yellow);
            if (bootController != null) {
        		bootController.resetResponse();
            	App.serialDriver.removeListener(bootController);
            }
            bootController = new BootloadController();
            bootController.quiet = 1;
            bootController.addListener(this);
            bootController.setComPort(App.serialDriver);

            Vector wifi_confVect = new Vector();
    		wifi_confVect.add("### DELAY");
    		wifi_confVect.add("### DELAY");
    		wifi_confVect.add("factory RESET");
    		wifi_confVect.add("### DELAY");
    		wifi_confVect.add("### DELAY");
    		wifi_confVect.add("### DELAY");
    		wifi_confVect.add("reboot");

	        for (Iterator i = wifi_confVect.iterator(); i.hasNext();) {
	    		App.statusLog.println((String) i.next());
	    	}

        	bootController.configureWifiCommands(wifi_confVect);
			pendingStep = 0;
			break;
		case 8:
			// Step 8 builds a boot settings block and lists the bytes it changes in
			// changedIndices: 2, 6 and, when the wait field holds a number, 10.
			App.statusLog.print("Config Autostart Boot Settings....", Color.yellow);
			if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
	        }
            if (App.serialDriver.isOpen()) {
	            settings = null;

	            settings = new char[30];

           		// indices of the changed bytes in the boot settings block
           		Vector changedIndices = new Vector();
           		settings[ 0] = '*';
           		settings[ 1] = 0xFF;
           		// Index 2 is listed as changed and written as 0x00. The Vector stores Integer
           		// objects through autoboxing.
           		changedIndices.add(2);
           		settings[ 2] = 0x00;
           		settings[ 3] = 0x00;
           		settings[ 4] = 0x00;
           		settings[ 5] = 0x00;
           		
           		if (autostartEnabled) {
           			changedIndices.add(6);
           			settings[ 6] = 0x03;
				}
				else {
					changedIndices.add(6);
					settings[ 6] = 0x00;
           		}
           		
           		settings[ 7] = 0x01;
           		settings[ 8] = 0x00;
           		settings[ 9] = 0x01;
           		
           		// The pattern allows an optional minus sign and one to nine digits, so parseInt
           		// cannot overflow, since the largest accepted value, 999999999, is below
           		// Integer.MAX_VALUE. Text such as "5s" or an empty field fails the match.
           		if (bootWaitField.getText().matches("-?\\d{1,9}")) {
           			// Only a number is read. It is clamped and the field
           			// corrected: "300" becomes 255 and "-4" becomes 0.
           			int wait = Integer.parseInt(bootWaitField.getText());
           			// clamp to one byte
           			if (wait < 0) {
           				wait = 0;
           				bootWaitField.setText("0");
           			}
           			if (wait > 255) {
           				wait = 255;
           				bootWaitField.setText("255");
           			}
           			changedIndices.add(10);
           			settings[ 10] = (char) (wait & 0xFF); //set wait time from GUI field
				}
				else {
					// Without a numeric field value, 0x05 is written and index 10 is not listed
					// as changed, so the board keeps its wait.
					settings[ 10] = 0x05;
           		}
           		// Bytes 11 to 21 are fixed values and are not listed as changed.
           		settings[11] = 0xFF; settings[12] = 0xFF;
           		settings[13] = 0x00; settings[14] = 0xFF;
           		settings[15] = 0xFF; settings[16] = 0xFF;
           		settings[17] = 0xFF; settings[18] = 0x01;
           		settings[19] = 0xFF; settings[20] = 0xFF;
           		settings[21] = 0xFF; settings[22] = 0x00;
           		settings[23] = 0x00; settings[24] = 0x00;
           		settings[25] = 0x00; settings[26] = 0x00;
           		settings[27] = 0x00; settings[28] = 0x00;
           		settings[29] = 0x00;
           		
           		App.statusLog.print("Config Boot Settings....22", Color.yellow);
           		
           		if (bootController != null) {
            		bootController.resetResponse();
                	App.serialDriver.removeListener(bootController);
                }
           		
           		bootController = new BootloadController();
            	bootController.setComPort(App.serialDriver);
                bootController.addListener(App.fileListPanel);
                bootController.addListener(this);
                bootController.settings = settings;
                // Unlike step 3 and the deinstall branch, this step also passes changedIndices and
                // sets reconfigure. Step 13 sets the same three fields.
                bootController.changedIndices = changedIndices;
                bootController.reconfigure = true;
                
                
                App.fileListPanel.setBusy(true);
                bootController.configureBootSettings();
    		}
    		break;
    	case 9:
  	  		// Step 9 starts the module firmware update with both listeners added. App.ftpServer
  	  		// was started beforehand in the UPDATE_LOCAL_FTP branch.
  	  		App.statusLog.print("UPDATE WLAN MODULE FIRMWARE...", Color.yellow);
      	  	if (bootController != null) {
      	  		bootController.resetResponse();
      	  		App.serialDriver.removeListener(bootController);
      	  	}
      	  	bootController = new BootloadController();
      	  	bootController.setComPort(App.serialDriver);
      	  	bootController.addListener(App.fileListPanel);
      	  	bootController.addListener(this);
      	  	bootController.startWifiUpdate();
      	  	break;
    	case 10:
    		App.statusLog.print("WLAN Module change Baudrate to custom value...", Color.yellow);
            if (bootController != null) {
        		bootController.resetResponse();
            	App.serialDriver.removeListener(bootController);
            }
            bootController = new BootloadController();
            bootController.quiet = 1;
            bootController.addListener(this);
            bootController.setComPort(App.serialDriver);

            Vector wifi_configVect = new Vector();
            // For example, index 0 gives "set uart raw 500000".
            int customBaudrate = baudrateTable[baudrateCombo.getSelectedIndex()][0];
    		wifi_configVect.add("### DELAY");
    		wifi_configVect.add("set uart raw " + customBaudrate);
    		// After this list is sent, pendingStep stays 10 until onResult receives "CONFIGURE
    		// DONE!", pulses reset and starts step 11.
    		wifi_configVect.add("### WAIT_FOR:AOK");
    		wifi_configVect.add("save");
    		wifi_configVect.add("### DELAY");
    		wifi_configVect.add("### DELAY");
    		wifi_configVect.add("reboot");

	        for (Iterator i = wifi_configVect.iterator(); i.hasNext();) {
	    		App.statusLog.println((String) i.next());
	    	}

        	bootController.configureWifiCommands(wifi_configVect);
    		break;
		case 11:
    		// Step 11 runs after onResult's reset pulse and passes column 1 of the row chosen in
    		// the combo to setWifiBaudrate; for index 0 that is 0x0001. The selection is read
    		// again here, so a change made between steps 10 and 11 sends a value from a different
    		// row than the rate sent in step 10.
    		App.statusLog.print("CHANGE MICROCONTROLLER BAUDRATE", Color.yellow);
    		App.statusLog.print("Change Bootloader Baudrate...", Color.yellow);
  	  	  if (bootController != null) {
  	  		  bootController.resetResponse();
  	  		  App.serialDriver.removeListener(bootController);
  	  	  }
  	  	  bootController = new BootloadController();
  	  	  bootController.setComPort(App.serialDriver);
  	  	  bootController.addListener(App.fileListPanel);
  	  	  bootController.addListener(this);
  	  	  bootController.setWifiBaudrate(baudrateTable[baudrateCombo.getSelectedIndex()][1]);
    		break;
    	case 12:
    		// Step 12 asks for the version, waits for the reply text, sets GPIO 14 as the command
    		// mode pin, then saves and reboots. "CONFIGURE DONE!" at step 12 starts step 13.
    		App.statusLog.print("Configure usage of GPIO Pin 14 to enter CMD Mode....", Color.yellow);
    		App.statusLog.print("Step 1, configure WLAN Module.", Color.yellow);
            if (bootController != null) {
        		bootController.resetResponse();
            	App.serialDriver.removeListener(bootController);
            }
            bootController = new BootloadController();
            bootController.quiet = 1;
            bootController.addListener(this);
            bootController.setComPort(App.serialDriver);

            // wifi_configVect is declared in case 10. A switch body is one scope, so this case
            // reuses that variable with a new Vector, and the declaration in case 10 must stay
            // before this case.
            wifi_configVect = new Vector();
    		wifi_configVect.add("### DELAY");
    		wifi_configVect.add("ver");
    		wifi_configVect.add("### WAIT_FOR:WiFly"); // wait for version string
    		wifi_configVect.add("### DELAY");
    		wifi_configVect.add("set uart cmd-GPIO 14");
    		wifi_configVect.add("### WAIT_FOR:AOK");

    		wifi_configVect.add("save");
    		wifi_configVect.add("### DELAY");
    		wifi_configVect.add("### DELAY");
    		wifi_configVect.add("### DELAY");
    		wifi_configVect.add("reboot");

	        for (Iterator i = wifi_configVect.iterator(); i.hasNext();) {
	    		App.statusLog.println((String) i.next());
	    	}

        	bootController.configureWifiCommands(wifi_configVect);
    		break;
    	case 13:
    		// Step 13 writes a boot settings block with byte 22 taken from cmdGpioEnabled and byte
    		// 6 from autostartEnabled, and lists both as changed. Byte 10 is fixed at 0x05 and is
    		// not listed.
    		App.statusLog.print("Configure usage of GPIO Pin 14 to enter CMD Mode....", Color.yellow);
    		App.statusLog.print("Step 2, store setting in Microcontroller...", Color.yellow);
    		
    		if (!App.serialDriver.isOpen()) {
                App.fileListPanel.connectComPort();
	        }
            if (App.serialDriver.isOpen()) {
    		 settings = null;
	         settings = new char[30];
	       		Vector changedIndices = new Vector();
           		settings[ 0] = '*';
           		settings[ 1] = 0xFF;
           		settings[ 2] = 0x00;
           		settings[ 3] = 0x00;
           		settings[ 4] = 0x00;
           		settings[ 5] = 0x00;
           		
           		if (autostartEnabled) {
           			changedIndices.add(6);
           			settings[ 6] = 0x03;
				}
				else {
					changedIndices.add(6);
					settings[ 6] = 0x00;
           		}
           		
           		settings[ 7] = 0x01;
           		settings[ 8] = 0x00;
           		settings[ 9] = 0x01;
           		
           		settings[ 10] = 0x05;
           		settings[11] = 0xFF; settings[12] = 0xFF;
           		settings[13] = 0x00; settings[14] = 0xFF;
           		settings[15] = 0xFF; settings[16] = 0xFF;
           		settings[17] = 0xFF; settings[18] = 0x01;
           		settings[19] = 0xFF; settings[20] = 0xFF;
           		settings[21] = 0xFF; 
           		
           		// Index 22 is listed as changed whichever value follows.
           		changedIndices.add(22);
           		if (cmdGpioEnabled) {
           			settings[ 22] = 0x01; //cmd Mode enabled
				}
				else {
					settings[ 22] = 0x00; //cmd Mode disabled
           		}
           		
           		settings[23] = 0x00; settings[24] = 0x00;
           		settings[25] = 0x00; settings[26] = 0x00;
           		settings[27] = 0x00; settings[28] = 0x00;
           		settings[29] = 0x00;
           		
           		App.statusLog.print("Config CMD GPIO Setting...", Color.yellow);
           		
           		if (bootController != null) {
            		bootController.resetResponse();
                	App.serialDriver.removeListener(bootController);
                }
           		
           		bootController = new BootloadController();
            	bootController.setComPort(App.serialDriver);
                bootController.addListener(App.fileListPanel);
                bootController.addListener(this);
                bootController.settings = settings;
                bootController.changedIndices = changedIndices;
                bootController.reconfigure = true;
                
                
                App.fileListPanel.setBusy(true);
                bootController.configureBootSettings();
    		}
    		break;
		default:
			break;
		}
    }



	//Bootloader Listener
    @Override
    public final synchronized void onResult(String key) {
    	// Logs every result key together with the current step, then either starts the next step
    	// or ends the chain. Only the keys matched below start a next step. The error and
    	// connection keys, "FINISHED!" outside steps 10 and 12, and any unmatched key set
    	// pendingStep to 0.
    	App.statusLog.println("Loader Action: " + key + " --> " + pendingStep);
    	if (key.equals("CONFIGURE DONE!")) {
    		App.statusLog.println("CFG DONE... " + pendingStep);
    		// At step 10 the baud rate list has been sent. After 100 ms the reset is pulsed, and
    		// 500 ms later step 11 starts on a new thread. At any step other than 10 or 12 this
    		// key leaves pendingStep unchanged.
    		if (pendingStep == 10) {
        		App.statusLog.print("Change Baudrate of WIFI Module done!", Color.yellow);
        		App.statusLog.println();
        		
        		try {
        			Thread.sleep(100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
        		
        		// bootController is still the step 10 controller here, because step 11 has not
        		// started yet.
        		bootController.pulseReset();
        		try {
        			Thread.sleep(500);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
        		
        		pendingStep = 11;
        		startPendingStep();
        		
			} else if (pendingStep == 12) {
        		App.statusLog.print("Enable use of GPIO to enter CMD Mode on WIFI Module done!", Color.yellow);
        		App.statusLog.println();
        		
        		pendingStep = 13;
        		startPendingStep();
			}

		} else if (key.equals("GET WLAN INFOS DONE!")) {
    		// At any step other than 1 or 2 this key changes nothing, not even pendingStep.
    		if (pendingStep == 1 || pendingStep == 2) {

                App.statusLog.print("Now starting 2nd stage install...", Color.cyan);
    			try {
    				Thread.sleep(250);
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}
    			pendingStep = 2;
    			startPendingStep();
    		}
		} else if (key.equals("CONNECTION OK!") ||
				key.equals("REFRESH RSSI OK!") ||
				key.equals("CONFIGURE FAILED!") || key.equals("GET WLAN INFOS FAILED!") || key.equals("WLAN CONNECTION ERROR!") || key.equals("WLAN BOOTLOAD TIMEOUT ERROR!") ||
				key.equals("BOOTLOAD TIMEOUT ERROR!")) {
    		// These keys end any chain in progress, whatever value pendingStep held.
    		pendingStep = 0;
    		
		} else if (key.equals("UPDATE FAILED!")) {
    		// Both firmware update keys act only at step 9; at any other step they leave
    		// pendingStep unchanged.
    		if (pendingStep == 9) { //local ftp
        		App.statusLog.print("WLAN FIRMWARE UPDATE FAILED!!!", Color.red);
        		pendingStep = 0;
   			}
    		
		} else if (key.equals("FIRMWARE UPDATE DONE!")) {
    		if (pendingStep == 9) { //local ftp
        		App.statusLog.print("WLAN FIRMWARE UPDATE OK!", Color.green);
        		pendingStep = 0;
   			}
    		
		} else if (key.equals("FINISHED!")) {
    		
    		if (pendingStep == 10 || pendingStep == 12) {
        		// the next step is started on "CONFIGURE DONE!"
			} else {	
				pendingStep = 0;
			}
		} else {
			// Any key not matched above ends the chain, so a new result key can advance a step
			// only if it is added to this chain.
			pendingStep = 0;
		}
    	App.statusLog.println();
    }

	//protocol Handling
	@Override
	public final void onTaskSuccess() {
		// Only step 2 reacts: after a 250 ms pause it moves to step 3, which writes the boot
		// settings for the uploaded program. A success at any other step is ignored.
		if (pendingStep == 2) {
			App.statusLog.print("### Upload Complete", Color.green);
	        App.statusLog.println();

	        try {
				Thread.sleep(250);
			} catch (Exception ex) {
				ex.printStackTrace();
			}



			pendingStep = 3;
			startPendingStep();
		}
	}
	/**
	 * The remaining callbacks take no action; this frame does not use messages, received
	 * characters or port events.
	 */
	@Override
	public final void onMessage(String message) {
		// not required (no action) here
	}
	@Override
    public final void charReceived(char x) {
	}
	@Override
    public final void portOpened() {
		//not required (no action) here
	}
	@Override
	public final void portClosed() {
		// not required (no action) here
	}


	/**
	 * Copies the Selftest tab into the selftest fields, checking each text field in turn; a value
	 * that is too short is logged and the old value kept. A $ in the SSID or passphrase shows an
	 * info dialog and returns at once, so that field, every later field and the three combo
	 * indices keep their old values. Exceptions are logged, not thrown.
	 */
	public final void storeSelftestSettings() {
		try {
			//test wlan specific values
			if (testSubnetField.getText() != null) {
	        	// Only the length is checked, not the format: "abcdef" passes and "10.0." (five
	        	// characters) is rejected.
	        	if (testSubnetField.getText().length() >= 6) {
	        		selftestSubnet = testSubnetField.getText();
	        	}
	        	else {
	        		App.statusLog.println("IP Address range misformatted!");
	        	}
	        }
	        if (fixedIpField.getText() != null) {
	        	if (fixedIpField.getText().length() >= 7) {
	        		selftestFixedIp = fixedIpField.getText();
	        	}
	        	else {
	        		App.statusLog.println("Fixed IP Address misformatted!");
	        	}
	        }
	        if (testNetmaskField.getText() != null) {
	        	if (testNetmaskField.getText().length() >= 7) {
	        		selftestNetmask = testNetmaskField.getText();
	        	}
	        	else {
	        		App.statusLog.println("Netmask misformatted!");
	        	}
	        }
	        if (testSsidField.getText() != null) {
	        	if (testSsidField.getText().length() > 0) {
	        		// The $ test comes first, so an SSID that contains $ stops here whether or not
	        		// it also contains spaces.
	        		if (testSsidField.getText().contains("$")) {
	        			   App.showInfo("Your SSID contains the char $.\n" +
	    		        			   "$ can not be used directly as in the default configuration of the WIFI\n" +
					        		   "Module this is the replacement char for spaces. \n" +
	    					           "You must manually configure the module to use ANOTHER\n" +
					        		   "replacement char! You can do this in WIFI Module commandline mode:\n" +
	    	               			   "set opt replace $\n" +
	    					           "save\n" +
	    					           "reboot\n" +
					        		   "Replace $ with another special char that is NOT contained in your\n" +
	    					           "SSID, e.g. \u00b5, @ or #! Then try to configure the module again.\n"
	    					           + "But be warned that then you need to replace spaces manually with\n" +
	    					           "this char! This is not done automatically by RobotLoader!\n" +
	    					           "Contact Support if you need help!",
	    					           "SSID Special Chars Info");
	        			return;
					}
	        		else if (testSsidField.getText().contains(" ")) {
	        			if (testSsidField.getText().contains("$")) {
		        			   App.showInfo("Your SSID contains spaces and the char $.\n" +
		    		        			   "Spaces can not be used directly and in the default configuration of the WIFI\n" +
						        		   "Module these are replaced with $. As you have both, $ and spaces in your\n" +
						        		   "SSID, you must manually configure the module to use ANOTHER\n" +
						        		   "replacement char! You can do this in WIFI Module commandline mode:\n" +
		    					           "set opt replace $\n" +
		    					           "save\n" +
		    					           "reboot\n" +
						        		   "Replace $ with another special char that is NOT contained in your\n" +
		    					           "SSID, e.g. \u00b5, @ or #! Then try to configure the module again.",
		    					           "SSID Special Chars Info");
		        			return;
						}
	        			else {
	        				App.statusLog.println("SSID contains spaces, replaced with $. Please check manually if this is OK!");
			        		// For example, "my home net" is stored as "my$home$net".
			        		selftestSsid = testSsidField.getText().replace(" ", "$");
		        			
						}
					}
	        		else {
	        			selftestSsid = testSsidField.getText();
					}
	        		
	        	}
	        	else {
	        		// An empty SSID keeps the previous value.
	        		App.statusLog.println("SSID misformatted!");
	        	}
	        }
	        if (testPassphraseField.getText() != null) {
	        	String password = testPassphraseField.getText();
	        	if (password != null) {
		        	// A passphrase shorter than two characters, including an empty field, leaves
		        	// selftestPassphrase unchanged.
		        	if (password.length() >= 2) {
		        		//check spaces
		        		
		        		if (password.contains("$")) {
		        			   App.showInfo("Your Passphrase contains the char $.\n" +
		        			   "$ can not be used directly as in the default configuration of the WIFI\n" +
		        		       "Module this is the replacement char for spaces. \n" +
	    					   "You must manually configure the module to use ANOTHER\n" +
	    					   "replacement char! You can do this in WIFI Module commandline mode:\n" +
	    	               	   "set opt replace $\n" +
	    					   "save\n" +
	    					   "reboot\n" +
	    					   "Replace $ with another special char that is NOT contained in your\n" +
	    					   "Passphrase, e.g. \u00b5, @ or #! Then try to configure the module again.\n"
	    					   + "But be warned that then you need to replace spaces manually with\n" +
	    	                   "this char! This is not done automatically by RobotLoader!\n" +
	    					   "Contact Support if you need help!",
	    					   "Passphrase Special Chars Info");
		        			return;
						}
		        		
		        		else if (password.contains(" ")) {
		        			if (password.contains("$")) {
			        			   App.showInfo("Your Passphrase contains spaces and the char $.\n" +
			    		        		   "Spaces can not be used directly and in the default configuration of the WIFI\n" +
							        	   "Module these are replaced with $. As you have both, $ and spaces in your\n" +
							        	   "passphrase, you must manually configure the module to use ANOTHER\n" +
							        	   "replacement char! You can do this in WIFI Module commandline mode:\n" +
			    					       "set opt replace $\n" +
			    					       "save\n" +
			    					       "reboot\n" +
							        	   "Replace $ with another special char that is NOT contained in your\n" +
			    					       "passphrase, e.g. \u00b5, @ or #! Then try to configure the module again.",
			    					       "Password Special Chars Info");
			        			return;
							}
		        			else {
		        				App.statusLog.println("Passphrase contains spaces, replaced with $. Check if this is OK!");
				        		// Spaces become $, so "open sesame" becomes "open$sesame".
				        		password = password.replace(" ", "$");
			        			
							}
						}
			        	selftestPassphrase = password;
			        }
		        }
	        }
	        // These indices are stored only when no $ check has returned early.
	        selftestTestMode = testModeCombo.getSelectedIndex();
	        selftestFirmwareMode = firmwareModeCombo.getSelectedIndex();
	        selftestSecurityMode = testSecurityCombo.getSelectedIndex();

		} catch (Exception e) {
			App.statusLog.logError(e,"Error parsing new Selftest settings!");
		}
	}

	/**
	 * Copies the selftest fields into the Selftest tab's widgets. If an index is out of range for
	 * its combo, setSelectedIndex throws, the widgets after it keep their previous values, and the
	 * error is logged.
	 */
	public final void loadSelftestSettings() {
		try {
			//test wlan specific values
			testSubnetField.setText(selftestSubnet);
			fixedIpField.setText(selftestFixedIp);
        	testNetmaskField.setText(selftestNetmask);
        	testSsidField.setText(selftestSsid);
        	testPassphraseField.setText(selftestPassphrase);
	        testModeCombo.setSelectedIndex(selftestTestMode);
	        firmwareModeCombo.setSelectedIndex(selftestFirmwareMode);
	        testSecurityCombo.setSelectedIndex(selftestSecurityMode);
			String ssid = ssidField.getText();
        	int wlanDhcp = dhcpCombo.getSelectedIndex();
	        String netmask = netmaskField.getText();
	        String ipAddress = ipField.getText();
	        String gateWay = gatewayField.getText();
	        String dns = dnsField.getText();
	        int joinMode = joinModeCombo.getSelectedIndex();
	        int channel = channelCombo.getSelectedIndex();
	        int security = securityCombo.getSelectedIndex();
	        String deviceId = deviceIdField.getText();
		} catch (Exception e) {
			App.statusLog.logError(e,"Error initializing WIFI selftest settings!");
		}
	}
    /**
     * Builds the full module command list from the General Settings tab and sends it through a new
     * controller. Every set command is followed by a "### WAIT_FOR:AOK" entry, and the list ends
     * with save and reboot separated by ### DELAY entries. A $ in the SSID or passphrase, or a
     * space in the device ID, shows a dialog and returns before anything is sent. A value that
     * fails its length check adds no command.
     */
    public final void configureWifiModule() {
        App.mainFrame.setState(App.busyState);
        Vector verifiedValues = new Vector();

        String ssid = ssidField.getText();
        if (ssid != null) {
        	if (ssid.length() > 0) {
        		// $ is refused first, so only SSIDs without $ reach the space handling below.
        		if (ssid.contains("$")) {
        			   App.showInfo("Your SSID contains the char $.\n" +
    		        			   "$ can not be used directly as in the default configuration of the WIFI\n" +
				        		   "Module this is the replacement char for spaces. \n" +
    					           "You must manually configure the module to use ANOTHER\n" +
				        		   "replacement char! You can do this in WIFI Module commandline mode:\n" +
    	               			   "set opt replace $\n" +
    					           "save\n" +
    					           "reboot\n" +
				        		   "Replace $ with another special char that is NOT contained in your\n" +
    					           "SSID, e.g. \u00b5, @ or #! Then try to configure the module again.\n"
    					           + "But be warned that then you need to replace spaces manually with\n" +
    					           "this char! This is not done automatically by RobotLoader!\n" +
    					           "Contact Support if you need help!",
    					           "SSID Special Chars Info");
    				return;
    			}
        	
        		String ssidEntry = null;
        	
        		if (ssid.contains(" ")) {
        			if (ssid.contains("$")) {
        				   App.showInfo("Your SSID contains spaces and the char $.\n" +
    		        			   "Spaces can not be used directly and in the default configuration of the WIFI\n" +
				        		   "Module these are replaced with $. As you have both, $ and spaces in your\n" +
				        		   "SSID, you must manually configure the module to use ANOTHER\n" +
				        		   "replacement char! You can do this in WIFI Module commandline mode:\n" +
    	               			   "set opt replace $\n" +
    					           "save\n" +
    					           "reboot\n" +
				        		   "Replace $ with another special char that is NOT contained in your\n" +
    					           "SSID, e.g. \u00b5, @ or #! Then try to configure the module again.",
    					           "SSID Special Chars Info");
        			
        				return;
					}
        		
        			App.statusLog.println("SSID contains spaces, replaced with $. Please check manually if this is OK!");
	        		// For example, "my home net" is sent as "set wlan ssid my$home$net".
	        		ssidEntry = ssid.replace(" ", "$");
	        	
	        		verifiedValues.add("set wlan ssid " + ssidEntry);
					verifiedValues.add("### WAIT_FOR:AOK");
				}
        		else {
        			ssidEntry = ssid;
        	
        			verifiedValues.add("set wlan ssid " + ssidEntry);
        			verifiedValues.add("### WAIT_FOR:AOK");
				}
			}
        }

        int wlanDhcp = dhcpCombo.getSelectedIndex();
        // The range 0–3 matches the four dhcpCombo items. An index of -1, meaning nothing is
        // selected, adds no command.
        if (wlanDhcp >= 0 && wlanDhcp <= 3) {
        	verifiedValues.add("set ip dhcp " + wlanDhcp);
        	verifiedValues.add("### WAIT_FOR:AOK");
		}

        // The text of netmaskField goes to "set ip netmask" and that of ipField to "set ip adr",
        // and values shorter than seven characters are left out.
        String netmask = netmaskField.getText();
        if (netmask != null) {
        	if (netmask.length() >= 7) {
        		verifiedValues.add("set ip netmask " + netmask);
        		verifiedValues.add("### WAIT_FOR:AOK");
        	}
        }
        String ipAddress = ipField.getText();
        if (ipAddress != null) {
        	if (ipAddress.length() >= 7) {
        		verifiedValues.add("set ip adr " + ipAddress);
        		verifiedValues.add("### WAIT_FOR:AOK");
        	}
	    }
        // Any non-empty local port text is sent; it is not checked to be a number.
        String localPort = localPortField.getText();
        if (localPort != null) {
        	if (localPort.length() > 0) {
        		verifiedValues.add("set ip localport " + localPort);
        		verifiedValues.add("### WAIT_FOR:AOK");
        	}
	    }

        String gateWay = gatewayField.getText();
        if (gateWay != null) {
        	if (gateWay.length() >= 7) {
        		verifiedValues.add("set ip gateway " + gateWay);
        		verifiedValues.add("### WAIT_FOR:AOK");
        	}
        }

        String dns = dnsField.getText();
        if (dns != null) {
        	if (dns.length() >= 7) {
        		verifiedValues.add("set dns address " + dns);
        		verifiedValues.add("### WAIT_FOR:AOK");
        	}
	    }

        int joinMode = joinModeCombo.getSelectedIndex();

        if (joinMode >= 0) {
        	// Create ADHOC network is index 3 and is sent as "set wlan join 4"; indices 0 to 2 are
        	// sent unchanged.
        	if (joinMode >= 3) { //create Adhoc network: join mode = 4
				joinMode = 4;
			}

        	verifiedValues.add("set wlan join " + joinMode);
			verifiedValues.add("### WAIT_FOR:AOK");
		}

        int channel = channelCombo.getSelectedIndex();
        // The combo holds indices 0 to 12, all within this range.
        if (channel >= 0 && channel <= 13) {
        	verifiedValues.add("set wlan channel " + channel);
        	verifiedValues.add("### WAIT_FOR:AOK");
		}

        int security = securityCombo.getSelectedIndex();
        if (security >= 0 && security <= 4) {
        	verifiedValues.add("set wlan auth " + security);
        	verifiedValues.add("### WAIT_FOR:AOK");
        	// Only the auth command gets an extra ### DELAY after its WAIT_FOR entry.
        	verifiedValues.add("### DELAY");
		}

        String password = passphraseField.getText();
        if (password != null) {
        	// A passphrase shorter than two characters, including an empty field, sends neither
        	// the passphrase command nor the hide command.
        	if (password.length() >= 2) {
        		//check spaces
        		
        		if (password.contains("$")) {
        			   App.showInfo("Your Passphrase contains the char $.\n" +
        			   "$ can not be used directly as in the default configuration of the WIFI\n" +
        		       "Module this is the replacement char for spaces. \n" +
	    			   "You must manually configure the module to use ANOTHER\n" +
	    			   "replacement char! You can do this in WIFI Module commandline mode:\n" +
	    	           "set opt replace $\n" +
	    			   "save\n" +
	    			   "reboot\n" +
	    			   "Replace $ with another special char that is NOT contained in your\n" +
	    			   "Passphrase, e.g. \u00b5, @ or #! Then try to configure the module again.\n"
	    			   + "But be warned that then you need to replace spaces manually with\n" +
	    	           "this char! This is not done automatically by RobotLoader!\n" +
	    			   "Contact Support if you need help!",
	    			   "Passphrase Special Chars Info");
        			return;
				}
        		
        		else if (password.contains(" ")) {
        			if (password.contains("$")) {
	        			   App.showInfo("Your Passphrase contains spaces and the char $.\n" +
	    		        		   "Spaces can not be used directly and in the default configuration of the WIFI\n" +
					        	   "Module these are replaced with $. As you have both, $ and spaces in your\n" +
					        	   "passphrase, you must manually configure the module to use ANOTHER\n" +
					        	   "replacement char! You can do this in WIFI Module commandline mode:\n" +
	    					       "set opt replace $\n" +
	    					       "save\n" +
	    					       "reboot\n" +
					        	   "Replace $ with another special char that is NOT contained in your\n" +
	    					       "passphrase, e.g. \u00b5, @ or #! Then try to configure the module again.",
	    					       "Password Special Chars Info");
	        			return;
					}
        			App.statusLog.println("Passphrase contains spaces, replaced with $. Please check manually if this is OK!");
	        		// For example, "open sesame" is sent as "set wlan passphrase open$sesame",
	        		// while the log shows it masked.
	        		password = password.replace(" ", "$");

				}
        		verifiedValues.add("set wlan passphrase " + password);
        		verifiedValues.add("### WAIT_FOR:AOK");
        		verifiedValues.add("### DELAY");
        		verifiedValues.add("### DELAY");
        		// set wlan hide 1 is sent only together with a passphrase.
        		verifiedValues.add("set wlan hide 1");
        		verifiedValues.add("### WAIT_FOR:AOK");
        	}
        }
        String deviceId = deviceIdField.getText();
        if (deviceId != null) {
            // An ID longer than 32 characters is left out without a message, and an empty field
            // adds nothing.
            if (deviceId.length() > 0 && deviceId.length() <= 32) {
                if (deviceId.contains(" ")) {
                	// The error dialog uses code 1222, and the method returns before sending, so
                	// no command from this list reaches the module.
                	App.showError("The Device ID must not contain any spaces!",
                			"No spaces allowed!",
                    		1222);
                	return;
                }
                verifiedValues.add("set opt deviceid " + deviceId);
                verifiedValues.add("### WAIT_FOR:AOK");
            }
        }

        // After all set commands come one ### DELAY, save, two more ### DELAY entries and reboot.
        verifiedValues.add("### DELAY");

        verifiedValues.add("save");

		verifiedValues.add("### DELAY");
		verifiedValues.add("### DELAY");

		verifiedValues.add("reboot");

        for (Iterator i = verifiedValues.iterator(); i.hasNext();) {
        	String command = (String) i.next();
        	// never write the passphrase to the log in clear text
        	if (command.startsWith("set wlan passphrase ")) {
        		command = "set wlan passphrase ****";
        	}
    		App.statusLog.println(command);
    	}

    	// The list goes to configureWifiCommands on a new controller, and no listener is added
    	// here, so the results of this run are not passed to this frame's onResult.
    	bootController = new BootloadController();
        bootController.setComPort(App.serialDriver);
        bootController.configureWifiCommands(verifiedValues);
    }


	@Override
	public final void windowActivated(WindowEvent e) {}
	@Override
	public final void windowClosed(WindowEvent e) {}
	@Override
	public final void windowClosing(WindowEvent e) {
		// Closing the window only hides it, as the CANCEL branch of actionPerformed does, so the
		// frame and its field values can be shown again.
		setVisible(false);
	}
	@Override
	public final void windowDeactivated(WindowEvent e) {}
	@Override
	public final void windowDeiconified(WindowEvent e) {
		// updateComponentTreeUI applies the current look and feel to every component again, so a
		// theme change made while the window was iconified, or before it opened, appears in it.
		SwingUtilities.updateComponentTreeUI(this);
	}
	@Override
	public final void windowIconified(WindowEvent e) {}
	@Override
	public final void windowOpened(WindowEvent e) {
		SwingUtilities.updateComponentTreeUI(this);
	}
	@Override
	public final void itemStateChanged(ItemEvent e) {
		if ((e.getSource()).equals(listCombo)) {
			if (App.languageCodes.size() > 0 && App.languageCodes.size() >= listCombo.getSelectedIndex()) {
				App.languageCodes.get(listCombo.getSelectedIndex());
		    }
		}
		if ((e.getSource()).equals(modeCombo)) {
			modeCombo.getSelectedItem();
		}
		if ((e.getSource()).equals(optionCombo)) {
			optionCombo.getSelectedItem();
		}
	}
}
