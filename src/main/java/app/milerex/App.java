package app.milerex;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class App
{
    private static String buildDate = "19.3.2013";
    public static String version = "2.5a";
    public static String themeDir = "themes/metal/";
    public static String configDir = "config";

    private static String loaderConfigPath = configDir + "/robotloader.cfg";
    private static String filesConfigPath = configDir + "/files.cfg";
    private static String netFilesConfigPath = configDir + "/files_net.cfg";
    private static String boardsConfigPath = configDir + "/boards.cfg";
    public static String baudrateInitConfigPath = configDir + "/wifi_init_config_baudrate.txt";
    public static String defaultWifiConfigPath = configDir + "/wifi_defaults.txt";
    public static String factoryWifiDefaultsPath = configDir + "/wifi_defaults_FACTORY.txt";
    public static String factoryFlowDefaultsPath = configDir + "/wifi_defaults_flow_FACTORY.txt";
    public static String flowInitConfigPath = configDir + "/wifi_init_config_flow.txt";
    public static String flowInitConfigAltPath = configDir + "/wifi_init_config_flow.txt";
    public static String basicWifiDefaultsPath = configDir + "/wifi_defaults_basic.txt";

    private static String wifiConfigPath = configDir + "/wifi.cfg";

    private static ConfigFile configStore = new ConfigFile();

    static
    {
        new ConfigFile();
    }

    public static boolean networkEnabled = true;

    public static String logDir = "logfiles";

    public static PropertyResourceBundle messages;
    public static String language = "en_EN";
    private static String i18nDir = "i18n/";
    private static String i18nConfigPath = i18nDir + "i18n.cfg";

    public static Vector languageCodes;
    public static Vector languageNames;

    public static TreeMap boardsById;

    private static String osName = "WIN";

    public static SerialDriver serialDriver;
    public static WifiConnection wifiConnection;
    public static ConsoleLog statusLog;
    public static Image appIcon;
    public static MainFrame mainFrame;
    public static FileListPanel fileListPanel;
    public static MilerexPanel netFileListPanel;
    public static HexViewPanel hexViewPanel;
    public static TerminalPanel serialTerminalPanel;
    public static TerminalPanel netTerminalPanel;
    public static ProgramTerminal programTerminal;
    public static ToolsPanel toolsPanel;
    public static DeviceDiscoveryFrame discoveryFrame;

    private static boolean timerRunning = false;
    public static long elapsedTime = 0;

    public static int lowBaud = 38400;
    public static int highBaud = 500000;
    public static boolean forceLowSpeed = false;
    public static boolean invertReset = false;

    public static String defaultPort = null;

    public static int currentCategory = -1;
    public static int netCurrentCategory = -1;
    public static String lastDirectory = System.getProperty("user.dir");
    public static int timeout = 3000;
    public static int retryWrite = 5;

    private static String nativeLibWindows = "JD2XX";
    private static String nativeLibLinux = "RXTX";
    private static String nativeLibOther = "RXTX";

    private static String nativeLibrary = "RXTX";

    public static String terminalTheme = "Black/White (Standard)";

    public static boolean allowSoftwareStart = true;
    public static String sendOnEnter = "LF";
    public static String sendOnEnterNet = "LF";
    public static boolean useUsbReset = false;
    public static boolean allowTextSelection = false;
    public static boolean debugOutput = false;
    public static String lastIp = "192.168.10.171:2000";
    public static String dateStamp = "0";

    public static int lastHexLoader = 0;
    
    public static FirmwareFtpServer ftpServer;
    
    public static WifiConfigFrame wifiPanel;
    
    public static int lastTestIpOctet = 30;

    public static SelftestFrame selftestFrame;

    public static boolean consoleMode = false;
    public static int busyState = java.awt.Frame.NORMAL;
    public static String[] commandArgs;
    private static CommandLineRunner commandLineRunner;


    public App()
    {
        this(false);
    }
    
    public App(boolean console)
    {
        consoleMode = console;

        try
        {
            //init date stamp:
            Date dt = new Date();
            SimpleDateFormat sf= new SimpleDateFormat("yyyyMMdd");

            sf.setTimeZone(TimeZone.getDefault());
            dateStamp = sf.format(dt);


            statusLog.logMessage("Initializing...");

            if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)
            {
                osName = "WIN";
            }
            else if (System.getProperty("os.name").toLowerCase().indexOf("xp") != -1)
            {
                osName = "WIN";
            }
            else if (System.getProperty("os.name").toLowerCase().indexOf("microsoft") != -1)
            {
                osName = "WIN";
            }
            else if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1)
            {
                osName = "LINUX";
            }
            else if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1)
            {
                osName = "MAC";
            }
            else if (System.getProperty("os.name").toLowerCase().indexOf("apple") != -1)
            {
                osName = "MAC";
            }

            loaderConfigPath = configDir + "/rp6loader.cfg";
            filesConfigPath = configDir + "/files.cfg";
            netFilesConfigPath = configDir + "/files_net.cfg";
            boardsConfigPath = configDir + "/boards.cfg";
            baudrateInitConfigPath = configDir + "/wifi_init_config_baudrate.txt";
            defaultWifiConfigPath = configDir + "/wifi_defaults.txt";
            wifiConfigPath = configDir + "/wifi.cfg";

        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Global->Init.1");
        }

        if ( consoleMode )
        {
            //console mode:
            try
            {
                statusLog.flush();

                loadConfig();

                //try to find localized text
                loadLocalizedText();

                //Load board profiles
                loadBoardLibrary();

                //setup native library:
                initNativeDriver();

                statusLog.flush();

                wifiConnection = new WifiConnection();

                statusLog.flush();

                statusLog.logMessage("OS:"+ osName);
                statusLog.logMessage("Initializing native communication library: " + nativeLibrary);

                statusLog.logMessage("Init.3 done.");
                statusLog.flush();
            }
            catch(Exception e)
            {
                App.statusLog.logFailure(e, "Global->Init.3");
                return;
            }


            try
            {
                commandLineRunner = new CommandLineRunner();
                commandLineRunner.setArgs( commandArgs );
                commandLineRunner.run();
            }
            catch(Exception e)
            {
                App.statusLog.logFailure(e, "Global->Console");
                return;
            }
        }else { //GUI mode:

            try
            {
                appIcon = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("themes/metal/icons/main_icon.gif"));
                statusLog.flush();

                loadConfig();

                //Load Language pack:
                loadLocalizedText();

                //Load board profiles
                loadBoardLibrary();

                //setup native library, if it fails for any reason: stop and show cause:
                if(initNativeDriver() <= -3)
                    return;

                statusLog.flush();

                wifiConnection = new WifiConnection();

                statusLog.flush();

                statusLog.logLine("OS:"+ osName);
                statusLog.logLine("Initializing native communication library: " + nativeLibrary);

                //create instances
                programTerminal = new ProgramTerminal();
                fileListPanel = new FileListPanel();
                netFileListPanel = new MilerexPanel();
                wifiPanel = new WifiConfigFrame();
                discoveryFrame = new DeviceDiscoveryFrame();
                ftpServer = new FirmwareFtpServer();

                //fill net loader panel with names:
                if ( netFileListPanel != null )
                {
                    int count = App.configStore.getInt("NetConnections.num", 0);

                    for ( int i = 0 ; i < count; i++ )
                        netFileListPanel.addConnectionEntry(App.configStore.getString("NetConnections." + i, null));
                }

                if ( lastIp != null )
                {
                    netFileListPanel.selectConnection(lastIp);
                }

                hexViewPanel = new HexViewPanel();
                serialTerminalPanel = new TerminalPanel(0);
                netTerminalPanel = new TerminalPanel(1);
                toolsPanel = new ToolsPanel();
                
                loadFileList();
                loadNetFileList();
                loadWifiConfig();

                statusLog.logMessage("Init.2 done.");
                statusLog.flush();
            }//try
            catch(Exception e)
            {
                App.statusLog.logFailure(e, "Global->Init.2");
                return;
            }

        }
    }

    //Try to init the driver. return 0 on success, -10 if loading failed (also when the RXTX
    // fallback failed)
    private static synchronized int initNativeDriver()
    {
        if ( nativeLibrary.equals("RXTX") )
        {
            //RXTX
            try
            {
                serialDriver = new RxtxDriver();
            }
            catch(UnsatisfiedLinkError e)
            {
                statusLog.logFailure(e,
                        "Could not load RXTX libraries!\nIs the driver installed properly" +
                        " and the correct rxtxSerial library file in the RobotLoader ./lib folder?\n\n");
                statusLog.flush();
                
                return -10;
            }
        }
        else if ( nativeLibrary.equals("JAVACOMM") )
        {
            //JavaComm
            try
            {
                serialDriver = new JavaCommDriver();
            }
            catch(UnsatisfiedLinkError e)
            {
                statusLog.logFailure(e,
                        "Could not load javax.comm libraries!\nIs the driver installed properly" +
                        " and the correct win32com.dll library file in the RobotLoader ./lib folder?\n\n");
                statusLog.flush();

                return -10;
            }
        }
        else if ( nativeLibrary.equals("JD2XX") )
        {
            //JD2XX
            try
            {
                serialDriver = new D2xxDriver();   //try to load, this may actually fail!
            }
            catch (UnsatisfiedLinkError e)
            {
                statusLog.logException(e, "Could not load D2XX libraries!\nIs the driver installed properly" +
                        " and the correct JD2XX.dll file in the RobotLoader ./lib folder?\n\n");

                App.showError(App.messages.getString("error.loadD2XXfailed"),
                        App.messages.getString("error.msgTitle"), 43);

                statusLog.flush();

                //Backup fallback to RXTX
                statusLog.logLine("Loading D2XX Drivers failed! --> Trying to use RXTX instead!");
                statusLog.flush();
                try
                {
                    serialDriver = new RxtxDriver();
                }
                catch(UnsatisfiedLinkError e2)
                {
                    statusLog.logFailure(e2, "Could not load RXTX libraries!\nIs the driver installed properly" +
                            " and the correct rxtxSerial library file in the RobotLoader ./lib folder?\n\n");

                    statusLog.logLine("Using RXTX failed!");
                    statusLog.flush();

                    return -10;
                }
            }
        }
        else
        {
            try
            {
                //default: rxtx
                serialDriver = new RxtxDriver();
            }
            catch(UnsatisfiedLinkError e)
            {
                statusLog.logFailure(e,
                        "Could not load RXTX libraries!\nIs the driver installed properly" +
                        " and the correct rxtxSerial library file in the RobotLoader ./lib folder?\n\n");
                statusLog.flush();

                return -10;
            }
        }
        
        return 0;
    }

    private static synchronized void loadConfig()
    {
        try
        {
            App.statusLog.logMessage("RobotLoader Version: " + version);
            App.statusLog.logMessage("Last build: " + buildDate);
            App.statusLog.logMessage("Loading Configuration...");

            configStore.loadFile(new File(loaderConfigPath));

            //Language
            language = configStore.getString("Global.lang", language);

            //Last used com port name
            if ( App.osName.equals("WIN") )
                defaultPort = configStore.getString("BootLoader.defaultPort.windows", defaultPort);
            else if ( App.osName.equals("LINUX") )
                defaultPort = configStore.getString("BootLoader.defaultPort.linux", defaultPort);
            else
                defaultPort = configStore.getString("BootLoader.defaultPort.other", defaultPort);

            forceLowSpeed = configStore.getBoolean("BootLoader.forceLowSpeed", forceLowSpeed);
            invertReset = configStore.getBoolean("BootLoader.invertReset", invertReset);

            allowSoftwareStart = configStore.getBoolean("BootLoader.allowSoftwareStart", allowSoftwareStart);
            allowTextSelection = configStore.getBoolean("BootLoader.allowTextSelection", allowTextSelection);
            sendOnEnter = configStore.getString("BootLoader.sendOnEnter", sendOnEnter);
            sendOnEnterNet = configStore.getString("BootLoader.sendOnEnter_net", sendOnEnterNet);
            useUsbReset = configStore.getBoolean("BootLoader.useUSBReset", useUsbReset);

            timeout = configStore.getInt("BootLoader.timeout", timeout);
            if(timeout < 1000)
                timeout = 1000;
            if(timeout > 10000)
                timeout = 10000;

            retryWrite = configStore.getInt("BootLoader.retryWrite", retryWrite);
            if(retryWrite <= 0)
                retryWrite = 1;
            if(retryWrite > 20)
                retryWrite = 20;

            lastTestIpOctet = configStore.getInt("BootLoader.last_test_ip", lastTestIpOctet);

            nativeLibWindows = configStore.getString("BootLoader.useNativeLib.windows", nativeLibWindows);
            nativeLibLinux = configStore.getString("BootLoader.useNativeLib.linux", nativeLibLinux);
            nativeLibOther = configStore.getString("BootLoader.useNativeLib.other", nativeLibOther);

            if ( App.osName.equals("WIN") )
                nativeLibrary = nativeLibWindows;
            else if ( App.osName.equals("LINUX") )
                nativeLibrary = nativeLibLinux;
            else
                nativeLibrary = nativeLibOther;

            terminalTheme = configStore.getString("BootLoader.terminalTheme", terminalTheme);

            highBaud = configStore.getInt("BootLoader.baudHigh", highBaud);
            lowBaud = configStore.getInt("BootLoader.baudLow", lowBaud);

            lastIp = configStore.getString("NetConnections.lastIP", "192.168.10.171:2000");
            
            //done!

            App.statusLog.logMessage("Done!");
        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Global->loadConfig failed!");
        }
    }

    public static synchronized void saveConfig()
    {
        try
        {
            String header = "This configuration file has been created automatically!";
            App.statusLog.logMessage("Saving configuration...");

            FileOutputStream confOut = new FileOutputStream(loaderConfigPath);

            configStore.setProperty("Global.lang", language);

            if ( defaultPort != null )
            {
                if ( App.osName.equals("WIN") )
                    configStore.setProperty("BootLoader.defaultPort.windows", defaultPort);
                else if ( App.osName.equals("LINUX") )
                    configStore.setProperty("BootLoader.defaultPort.linux", defaultPort);
                else
                    configStore.setProperty("BootLoader.defaultPort.other", defaultPort);
            }

            configStore.setProperty("BootLoader.forceLowSpeed", Boolean.toString(forceLowSpeed));
            configStore.setProperty("BootLoader.invertReset", Boolean.toString(invertReset));

            configStore.setProperty("BootLoader.allowSoftwareStart", Boolean.toString(allowSoftwareStart));
            configStore.setProperty("BootLoader.allowTextSelection", Boolean.toString(allowTextSelection));

            configStore.setProperty("BootLoader.timeout", Integer.toString(timeout));
            configStore.setProperty("BootLoader.retryWrite", Integer.toString(retryWrite));
            configStore.setProperty("BootLoader.last_test_ip", Integer.toString(lastTestIpOctet));

            configStore.setProperty("BootLoader.useNativeLib.windows", nativeLibWindows);
            configStore.setProperty("BootLoader.useNativeLib.linux", nativeLibLinux);
            configStore.setProperty("BootLoader.useNativeLib.other", nativeLibOther);

            configStore.setProperty("BootLoader.sendOnEnter", sendOnEnter);
            configStore.setProperty("BootLoader.sendOnEnter_net", sendOnEnterNet);
            configStore.setProperty("BootLoader.useUSBReset", Boolean.toString(useUsbReset));

            configStore.setProperty("BootLoader.terminalTheme", terminalTheme);

            configStore.setProperty("BootLoader.baudHigh", Integer.toString(highBaud));
            configStore.setProperty("BootLoader.baudLow", Integer.toString(lowBaud));

            //Save connection settings:
            //first cleanup old tcp connection list:
            if ( netFileListPanel != null )
            {
                int oldCount = App.configStore.getInt("NetConnections.num", 0);

                for ( int i = 0 ; i < oldCount; i++ )
                    App.configStore.remove("NetConnections." + i);
            }

            if ( netFileListPanel != null && netFileListPanel.getConnectionNames() != null )
            {
                App.configStore.setProperty("NetConnections.num",
                        (netFileListPanel.getConnectionNames().size()) + "");

                for ( int i = 0 ; i < netFileListPanel.getConnectionNames().size(); i++ )
                    App.configStore.setProperty("NetConnections." + i,
                            netFileListPanel.getConnectionNames().get(i).toString());
            }

            //Last used tcp connection:
            if ( lastIp != null )
                configStore.setProperty("NetConnections.lastIP", lastIp);

            //done!

            configStore.store(confOut, header);

            confOut.close();

            App.statusLog.logMessage("Done!");
        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Global->saveConfig failed!");
        }
    }
    
    private static synchronized void loadWifiConfig()
    {
        try
        {
            App.statusLog.logMessage("Loading WIFI Configuration...");
    
            ConfigFile configStore = new ConfigFile();
            configStore.loadFile(new File(wifiConfigPath));
    
            //selftest options:
            App.wifiPanel.selftestSsid = configStore.getString("wifi.selftest.ssid", App.wifiPanel.selftestSsid);
            App.wifiPanel.selftestPassphrase = configStore.getString("wifi.selftest.passphrase", App.wifiPanel.selftestPassphrase);
            App.wifiPanel.selftestFixedIp = configStore.getString("wifi.selftest.fixed_ip", App.wifiPanel.selftestFixedIp);
            App.wifiPanel.selftestTestMode = configStore.getInt("wifi.selftest.factory_mode", App.wifiPanel.selftestTestMode);
            App.wifiPanel.selftestSubnet = configStore.getString("wifi.selftest.ip_subnet", App.wifiPanel.selftestSubnet);
            App.wifiPanel.selftestNetmask = configStore.getString("wifi.selftest.netmask", App.wifiPanel.selftestNetmask);
    
            App.wifiPanel.selftestFirmwareMode = configStore.getInt("wifi.selftest.firmware_update_mode", App.wifiPanel.selftestFirmwareMode);
            App.wifiPanel.selftestSecurityMode = configStore.getInt("wifi.selftest.auth_mode", App.wifiPanel.selftestSecurityMode);
    
            App.wifiPanel.loadSelftestSettings();
    
            //regular config:
            App.wifiPanel.ipField.setText(configStore.getString("wifi.conf.ip", "192.168.10.171"));
            App.wifiPanel.netmaskField.setText(configStore.getString("wifi.conf.netmask", "255.255.255.0"));
            App.wifiPanel.gatewayField.setText(configStore.getString("wifi.conf.gateway", "192.168.10.1"));
            App.wifiPanel.deviceIdField.setText(configStore.getString("wifi.conf.device_id", ""));
    
            App.wifiPanel.dnsField.setText(configStore.getString("wifi.conf.dns_server", "192.168.10.1"));
            App.wifiPanel.localPortField.setText(configStore.getString("wifi.conf.port", "2000"));
    
            App.wifiPanel.ssidField.setText(configStore.getString("wifi.conf.ssid", "M256TST"));
            App.wifiPanel.dhcpCombo.setSelectedIndex(configStore.getInt("wifi.conf.dhcp_mode", 0));
            App.wifiPanel.joinModeCombo.setSelectedIndex(configStore.getInt("wifi.conf.wlan_join", 1));
            App.wifiPanel.securityCombo.setSelectedIndex(configStore.getInt("wifi.conf.security_mode", 3));
            App.wifiPanel.channelCombo.setSelectedIndex(configStore.getInt("wifi.conf.wlan_channel", 0));
    
            //done!
    
            App.statusLog.logMessage("Done!");
        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Global->loadWIFIConfig failed!");
        }
    }
    
    public static synchronized void saveWifiConfig()
    {
        try
        {
            App.statusLog.logMessage("Saving WIFI configuration...");
    
            FileOutputStream confOut = new FileOutputStream(wifiConfigPath);
    
            ConfigFile configStore = new ConfigFile();
            
            //selftest options:
            configStore.setProperty("wifi.selftest.ssid", App.wifiPanel.selftestSsid);
            configStore.setProperty("wifi.selftest.passphrase", App.wifiPanel.selftestPassphrase);
            configStore.setProperty("wifi.selftest.fixed_ip", App.wifiPanel.selftestFixedIp);
            configStore.setProperty("wifi.selftest.factory_mode", Integer.toString(App.wifiPanel.selftestTestMode));
            configStore.setProperty("wifi.selftest.ip_subnet", App.wifiPanel.selftestSubnet);
            configStore.setProperty("wifi.selftest.netmask", App.wifiPanel.selftestNetmask);
            
            configStore.setProperty("wifi.selftest.firmware_update_mode", Integer.toString(App.wifiPanel.selftestFirmwareMode));
            configStore.setProperty("wifi.selftest.auth_mode", Integer.toString(App.wifiPanel.selftestSecurityMode));
            
            //regular config:
            configStore.setProperty("wifi.conf.ip", App.wifiPanel.ipField.getText());
            configStore.setProperty("wifi.conf.netmask", App.wifiPanel.netmaskField.getText());
            configStore.setProperty("wifi.conf.gateway", App.wifiPanel.gatewayField.getText());
            configStore.setProperty("wifi.conf.device_id", App.wifiPanel.deviceIdField.getText());
            
            configStore.setProperty("wifi.conf.dns_server", App.wifiPanel.dnsField.getText());
            configStore.setProperty("wifi.conf.port", App.wifiPanel.localPortField.getText());
            
            configStore.setProperty("wifi.conf.ssid", App.wifiPanel.ssidField.getText());
            
            configStore.setProperty("wifi.conf.dhcp_mode", Integer.toString(App.wifiPanel.dhcpCombo.getSelectedIndex()));
            configStore.setProperty("wifi.conf.wlan_join", Integer.toString(App.wifiPanel.joinModeCombo.getSelectedIndex()));
            configStore.setProperty("wifi.conf.security_mode", Integer.toString(App.wifiPanel.securityCombo.getSelectedIndex()));
            configStore.setProperty("wifi.conf.wlan_channel", Integer.toString(App.wifiPanel.channelCombo.getSelectedIndex()));
            
            //done!
    
            configStore.store(confOut, "This configuration file has been created automatically!");
    
            confOut.close();
    
            App.statusLog.logMessage("Done!");
        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Global->saveWIFIConfig failed!");
        }
    }

    private static synchronized void loadBoardLibrary()
    {
        App.statusLog.logMessage("Loading Board Library...");

        try
        {
            ConfigFile configStore = new ConfigFile();

            configStore.loadFile(new File(boardsConfigPath));

            int count = configStore.getInt("Boards.count", 0);
            boardsById = new TreeMap();

            for(int i = 0; i < count; i++)
            {
                BoardInfo entry = new BoardInfo();
                entry.name = configStore.getString("Boards." + i + ".name", null);
                entry.id = configStore.getInt("Boards." + i + ".id" , 0);
                entry.processor = configStore.getString("Boards." + i + ".processor",null);
                entry.memStart = configStore.getInt("Boards." + i + ".memStart", 0);
                entry.memEnd = configStore.getInt("Boards." + i + ".memEnd", 0);
                entry.highSpeed = configStore.getBoolean("Boards." + i + ".highspeed", false);
                entry.minVoltage = Float.parseFloat(
                        configStore.getString("Boards." + i + ".battery_warning", "0.0"));

                boardsById.put(entry.id, entry);
            }

            App.statusLog.logMessage("Done!");
        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Could not open File: " + boardsConfigPath);
        }
    }

    private static synchronized void loadFileList()
    {
        App.statusLog.logMessage("Loading File List...");

        try
        {
            ConfigFile configStore = new ConfigFile();
            File configFile = new File(filesConfigPath);

            configStore.loadFile(configFile);

            lastDirectory = configStore.getString("Files." + App.osName + ".lastDirectory", lastDirectory);
            App.fileListPanel.getFileChooser().setCurrentDirectory(new File(lastDirectory));

            int categoryCount = configStore.getInt("Files." + App.osName + ".categories", 0);
            App.currentCategory = configStore.getInt("Files." + App.osName + ".categories.default", 0);

            App.fileListPanel.setHexNameLists(new Vector());
            App.fileListPanel.getCategoryCombo().removeAllItems();
            App.fileListPanel.setCategoryIndices(new Vector());

            if(categoryCount == 0)
            {
                String msg = App.messages.getString("mod.loader.dialog.addCatFirst");
                App.fileListPanel.getCategoryCombo().addItem(msg);
            }

            for(int j = 0; j < categoryCount; j++)
            {
                String catName = configStore.getString("Files." + App.osName + ".cat." + j, null);
                App.fileListPanel.getCategoryIndices().add(j,
                        Integer.valueOf(configStore.getInt(
                                "Files." + App.osName + ".cat." + j + ".default", 0)));

                if(catName != null)
                {
                    App.fileListPanel.getCategoryNames().add(catName);
                    App.fileListPanel.getCategoryCombo().addItem(catName);

                    App.fileListPanel.getHexNameLists().add(j, new Vector());
                    App.fileListPanel.getHexFileLists().add(j, new Vector());

                    int fileCount = configStore.getInt("Files." + App.osName + ".cat." + j + ".count", 0);

                    for(int i = 0; i < fileCount; i++)
                    {
                        //Load every file in List:
                        String hexName = configStore.getString("Files." + App.osName +
                                ".cat." + j + ".list." + i, null);

                        if(hexName != null)
                        {
                            File hexFile = new File(hexName);

                            ((Vector)App.fileListPanel.getHexFileLists().get(j)).add(hexFile);
                            ((Vector)App.fileListPanel.getHexNameLists().get(j)).add(hexFile.getName());
                        }
                    }
                }
            }

            if(categoryCount > 0)
            {
                App.fileListPanel.getHexList().setListData((Vector)App.fileListPanel.getHexNameLists().get(App.currentCategory));
                App.fileListPanel.getHexList().setSelectedIndex(
                        ((Integer)App.fileListPanel.getCategoryIndices().get(App.currentCategory)).intValue());
                App.fileListPanel.getCategoryCombo().setSelectedIndex(App.currentCategory);
            }

            //done!

            App.statusLog.logMessage("Done!");
        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Could not open File: " + filesConfigPath);
        }
    }

    private static synchronized void saveFileList()
    {
        App.statusLog.logMessage("Saving File List...");

        if ( App.fileListPanel == null ||
            App.fileListPanel.getHexFileLists() == null ||
            App.fileListPanel.getCategoryNames() == null )
        {
            return;
        }

        try
        {
            ConfigFile configStore = new ConfigFile();

            configStore.setProperty("Files." + App.osName + ".lastDirectory", lastDirectory);

            configStore.setProperty("Files." + App.osName + ".categories",
                    (App.fileListPanel.getCategoryNames().size()) + "");

            configStore.setProperty("Files." + App.osName + ".categories.default",
                    (App.currentCategory + ""));

            for(int i = 0; i < App.fileListPanel.getCategoryNames().size(); i++)
            {
                configStore.setProperty("Files." + App.osName + ".cat." + i,
                        (String)App.fileListPanel.getCategoryNames().get(i));

                configStore.setProperty("Files." + App.osName + ".cat." + i + ".count",
                        (((Vector)App.fileListPanel.getHexFileLists().get(i)).size()) + "");

                configStore.setProperty("Files." + App.osName + ".cat." + i + ".default",
                        App.fileListPanel.getCategoryIndices().get(i) + "");

                for(int j = 0; j < ((Vector)App.fileListPanel.getHexFileLists().get(i)).size(); j++)
                {
                    String hexName = ((File)((Vector)App.fileListPanel.getHexFileLists().get(i)).get(j)).getPath();
                    configStore.setProperty("Files." + App.osName + ".cat." + i + ".list." + j, hexName);
                }
            }

            FileOutputStream confOut = new FileOutputStream(filesConfigPath);

            configStore.store(confOut, "This configuration file has been created automatically! DO NOT EDIT!");

            confOut.close();

            App.statusLog.logMessage("Done!");
        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Could not open File: " + filesConfigPath);
        }
    }

    private static synchronized void loadNetFileList()
    {
        App.statusLog.logMessage("Loading File List Network...");

        try
        {
            ConfigFile configStore = new ConfigFile();
            File configFile = new File(netFilesConfigPath);

            configStore.loadFile(configFile);

            lastDirectory = configStore.getString("Files." + App.osName + ".lastDirectory", lastDirectory);
            App.netFileListPanel.getFileChooser().setCurrentDirectory(new File(lastDirectory));

            int categoryCount = configStore.getInt("Files." + App.osName + ".categories", 0);
            App.netCurrentCategory = configStore.getInt("Files." + App.osName + ".categories.default", 0);

            App.netFileListPanel.setHexNameLists(new Vector());
            App.netFileListPanel.getCategoryCombo().removeAllItems();
            App.netFileListPanel.setCategoryIndices(new Vector());

            if(categoryCount == 0)
            {
                String msg = App.messages.getString("mod.loader.dialog.addCatFirst");
                App.netFileListPanel.getCategoryCombo().addItem(msg);
            }

            for(int j = 0; j < categoryCount; j++)
            {
                String catName = configStore.getString("Files." + App.osName + ".cat." + j, null);
                App.netFileListPanel.getCategoryIndices().add(j,
                        Integer.valueOf(configStore.getInt(
                                "Files." + App.osName + ".cat." + j + ".default", 0)));

                if(catName != null)
                {
                    App.netFileListPanel.getCategoryNames().add(catName);
                    App.netFileListPanel.getCategoryCombo().addItem(catName);

                    App.netFileListPanel.getHexNameLists().add(j, new Vector());
                    App.netFileListPanel.getHexFileLists().add(j, new Vector());

                    int fileCount = configStore.getInt("Files." + App.osName + ".cat." + j + ".count", 0);

                    for(int i = 0; i < fileCount; i++)
                    {
                        //Load every file in List:
                        String hexName = configStore.getString("Files." + App.osName +
                                ".cat." + j + ".list." + i, null);

                        if(hexName != null)
                        {
                            File hexFile = new File(hexName);

                            ((Vector)App.netFileListPanel.getHexFileLists().get(j)).add(hexFile);
                            ((Vector)App.netFileListPanel.getHexNameLists().get(j)).add(hexFile.getName());
                        }
                    }
                }
            }

            if(categoryCount > 0)
            {
                App.netFileListPanel.getHexList().setListData((Vector)App.netFileListPanel.getHexNameLists().get(App.netCurrentCategory));
                App.netFileListPanel.getHexList().setSelectedIndex(
                        ((Integer)App.netFileListPanel.getCategoryIndices().get(App.netCurrentCategory)).intValue());
                App.netFileListPanel.getCategoryCombo().setSelectedIndex(App.netCurrentCategory);
            }

            //done!

            App.statusLog.logMessage("Done!");
        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Could not open File: " + netFilesConfigPath);
        }

    }

    private static synchronized void saveNetFileList()
    {
        App.statusLog.logMessage("Saving File List Network...");

        if ( App.netFileListPanel == null ||
            App.netFileListPanel.getHexFileLists() == null ||
            App.netFileListPanel.getCategoryNames() == null )
        {
            return;
        }

        try
        {
            ConfigFile configStore = new ConfigFile();

            configStore.setProperty("Files." + App.osName + ".lastDirectory", lastDirectory);

            configStore.setProperty("Files." + App.osName + ".categories",
                    (App.netFileListPanel.getCategoryNames().size()) + "");

            configStore.setProperty("Files." + App.osName + ".categories.default",
                    (App.netCurrentCategory + ""));

            for(int i = 0; i < App.netFileListPanel.getCategoryNames().size(); i++)
            {
                configStore.setProperty("Files." + App.osName + ".cat." + i,
                        (String)App.netFileListPanel.getCategoryNames().get(i));

                configStore.setProperty("Files." + App.osName + ".cat." + i + ".count",
                        (((Vector)App.netFileListPanel.getHexFileLists().get(i)).size()) + "");

                configStore.setProperty("Files." + App.osName + ".cat." + i + ".default",
                        App.netFileListPanel.getCategoryIndices().get(i) + "");

                for(int j = 0; j < ((Vector)App.netFileListPanel.getHexFileLists().get(i)).size(); j++)
                {
                    String hexName = ((File)((Vector)App.netFileListPanel.getHexFileLists().get(i)).get(j)).getPath();
                    configStore.setProperty("Files." + App.osName + ".cat." + i + ".list." + j, hexName);
                }
            }

            FileOutputStream confOut = new FileOutputStream(netFilesConfigPath);

            configStore.store(confOut, "This configuration file has been created automatically! DO NOT EDIT!");

            confOut.close();

            App.statusLog.logMessage("Done!");
        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Could not open File: " + netFilesConfigPath);
        }

    }
    
    public static String getLineEnding()
    {
        if ( sendOnEnter.equals("LF"))
          return "\n"; 
        else if ( sendOnEnter.equals("CR"))
          return "\r"; 
        else if ( sendOnEnter.equals("CR+LF"))
          return "\r\n"; 
        
        return "";
    }

    public static String getNetLineEnding()
    {
        if ( sendOnEnterNet.equals("LF"))
          return "\n"; 
        else if ( sendOnEnterNet.equals("CR"))
          return "\r"; 
        else if ( sendOnEnterNet.equals("CR+LF"))
          return "\r\n"; 
        
        return "";
    }
    
    public static synchronized void startTimer()
    {
        timerRunning = true;
        elapsedTime = System.currentTimeMillis();
    }

    public static synchronized void stopTimer()
    {
        if(timerRunning)
            elapsedTime = System.currentTimeMillis() - elapsedTime;

        timerRunning = false;
    }

    public static synchronized void noOp()
    {
    }

    private static void loadLocalizedText()
    {
        App.statusLog.logMessage("Global->loadLocalizedText");

        try
        {
            ConfigFile configStore = new ConfigFile();
            InputStream confIn = ClassLoader.getSystemResource(i18nConfigPath).openStream();

            configStore.load(confIn);

            confIn.close();

            int count = configStore.getInt("Lang.count", 0);

            languageCodes = new Vector();
            languageNames = new Vector();

            for(int i = 0; i < count; i++)
            {
                languageCodes.add(configStore.getString("Lang." + i + ".code", null));
                languageNames.add(configStore.getString("Lang." + i + ".name", null));
            }

        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Error while loading language pack list...");
        }

        try
        {
            InputStream in = ClassLoader.getSystemResource(i18nDir +
                    App.language + ".i18n").openStream();

            messages = new PropertyResourceBundle(in);

            in.close();
        }
        catch(Exception e)
        {
            App.statusLog.logFailure(e, "Global->loadLocalizedText failed! Message File \"" +
                    i18nDir + App.language + ".i18n" + "\" could not be found! Terminating...");
            System.exit(1);
        }
    }

    public static void showError(String errorMsg, String title, int errorCode)
    {
        if (statusLog != null)
        {
            statusLog.logColored(title + " (" + errorCode + ")  ||| " + errorMsg, Color.RED);
            statusLog.flush();
        }

        lastMessage = errorMsg;
        lastMessageTitle = title;
        lastErrorCode = errorCode;

        if(!consoleMode)
        {
            try
            {
                Thread.yield();

                SwingUtilities.invokeLater(new ErrorDialogRunnable());

                Thread.sleep(50);
                Thread.yield();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    public static void showWarning(String errorMsg, String title)
    {
        if (statusLog != null)
        {
            statusLog.logColored(title + " ||| " + errorMsg, Color.yellow);
            statusLog.flush();
        }
        lastMessage = errorMsg;
        lastMessageTitle = title;

        if(!consoleMode)
        {
            try
            {
                Thread.yield();
                SwingUtilities.invokeLater(new WarningDialogRunnable());

                Thread.sleep(50);
                Thread.yield();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    public static void showInfo(String infoMsg, String title)
    {
        if (statusLog != null)
        {
            statusLog.logColored(title + " ||| " + infoMsg, Color.blue);
            statusLog.flush();
        }

        lastMessage = infoMsg;
        lastMessageTitle = title;

        if(!consoleMode)
        {
            try
            {
                Thread.yield();
                SwingUtilities.invokeLater(new InfoDialogRunnable());

                Thread.sleep(50);
                Thread.yield();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    public static boolean confirmDialog(String message, String title)
    {
        if(!consoleMode)
        {
            try
            {
                Thread.yield();

                Thread.sleep(50);

                Object[] selectionValues = {messages.getString("dialog.yes"), messages.getString("dialog.no")};

                int returnCode = JOptionPane.showOptionDialog(App.mainFrame, message, title,
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, selectionValues,
                        selectionValues[1]);

                Thread.yield();
                App.statusLog.logMessage(title + " ||| " + message + " => " + (returnCode==0?"yes!":"no!"));
                App.statusLog.flush();

                if ( returnCode == 0 )
                  return true;
                else
                  return false;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }


    public static String promptInputWithDefault(String message, String title, String defaultValue)
    {
    	try
		{
			Thread.yield();
			
			Thread.sleep(50);
			
			Thread.yield();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        
        Object[] selectionValues = {messages.getString("dialog.ok"), messages.getString("dialog.cancel")};

        JOptionPane jop = new JOptionPane(message,
            JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION );

        jop.setWantsInput( true );
        jop.setSelectionValues( null );
        jop.setOptions(selectionValues);
        
        if ( defaultValue != null )
            jop.setInitialSelectionValue(defaultValue);
        jop.setInitialValue(selectionValues[0]);

        JDialog dialog = jop.createDialog(mainFrame, title);
        try
        {
            dialog.setVisible( true );
        }
        catch(Exception e)
        {
            statusLog.flush();
            e.printStackTrace();
            statusLog.flush();
        }

        String selected = (String) jop.getInputValue();
        if(! selectionValues[0].equals(jop.getValue()))
            selected = null;
        else if ( selected.trim().equals("") )
            selected = null;
        
        App.statusLog.logColored(title + " ||| " + message + " => " + selected, Color.blue);
        App.statusLog.flush();

        return selected;
    }    

    public static String promptInput(String message, String title)
    {
    	return promptInputWithDefault(message, title, null);
    }

    public static void shutdown()
    {
        saveFileList();
        saveNetFileList();
        saveConfig();

        statusLog.flush();
        
        //Stop device
        if ( serialDriver != null )
            serialDriver.close();
        
        App.statusLog.logColored("Program terminated! (" + System.currentTimeMillis() + ")", Color.yellow);

        if ( programTerminal != null )
        {
            programTerminal.stopAll();
        }

        if (statusLog != null)
            statusLog.flush();
        App.statusLog.close();

        java.lang.System.exit(0);
    }
    
    public static InetAddress findLocalAddress(
                int limitOnly0, int limitOnly1, int limitOnly2, int limit3Max) throws SocketException, UnknownHostException
        {
            String OS = System.getProperty("os.name").toLowerCase();
            
            statusLog.logLine("Searching for IP Address matching subnet: " +
                    limitOnly0 + "." + limitOnly1 + "." + limitOnly2 + "...");
            
            if (((OS.indexOf("nix") >= 0) || (OS.indexOf("nux") >= 0)) && NetworkInterface.getByName("eth0") != null)
            {
                statusLog.logLine("Linux Network interfaces --> Warning this uses eth0 by default!");
                
                NetworkInterface net = NetworkInterface.getByName("eth0");
                
                statusLog.logLine("+ " + net.getDisplayName() + " ; " +
                        net.getInetAddresses() + " ; ");
                        
                Enumeration e = net.getInetAddresses();
                
                e = net.getInetAddresses();
                    
                while (e.hasMoreElements())
                {
                    InetAddress address = (InetAddress)e.nextElement();
                    
                    statusLog.logLine("-" + address.getHostAddress() + " ; " + address.getHostName());
                }
                        
                e = net.getInetAddresses();

                while (e.hasMoreElements())
                {
                    InetAddress address = (InetAddress)e.nextElement();

                    statusLog.logLine("*" + address.getHostName() + " / " + address.getHostAddress());

                    if(address.isLoopbackAddress())
                        continue;
                    else if (!address.isSiteLocalAddress())
                        continue;
                    else if (!(address instanceof Inet4Address) )
                        continue;
                    
                    String ipString = address.getHostAddress();
                    int byte0 = Integer.parseInt(ipString.substring(0, ipString.indexOf(".")));
                    ipString = ipString.substring(ipString.indexOf(".")+1, ipString.length());
                    int byte1 = Integer.parseInt(ipString.substring(0, ipString.indexOf(".")));
                    ipString = ipString.substring(ipString.indexOf(".")+1, ipString.length());
                    int byte2 = Integer.parseInt(ipString.substring(0, ipString.indexOf(".")));
                            
                    statusLog.logLine(" *** " + byte0 + "." + byte1 + "." + byte2);
                                                
                    if(byte0 == limitOnly0 && byte1 == limitOnly1 && byte2 == limitOnly2)
                    {
                        statusLog.logLine("Using IP: " + address.getHostAddress());
                        return address;
                    }
                }
                
                statusLog.logLine("No matching subnet, using other address...");
                
                e = net.getInetAddresses();
                
                while (e.hasMoreElements())
                {
                    InetAddress address = (InetAddress)e.nextElement();

                    statusLog.logLine("*" + address.getHostAddress() + " ; " + address.getHostName());
                    
                    if(address.isLoopbackAddress())
                        continue;
                    else if (!address.isSiteLocalAddress())
                        continue;
                    else if (!(address instanceof Inet4Address) )
                        continue;
      
                    statusLog.logLine("Using IP: " + address.getHostAddress());

                    return address;
                }  
                
                //if still nothing found, return just any site local address
                e = net.getInetAddresses();

                while (e.hasMoreElements())
                {
                    InetAddress address = (InetAddress)e.nextElement();

                    statusLog.logLine("*" + address.getHostAddress() + " ; " + address.getHostName());
                    
                    if(address.isLoopbackAddress())
                        continue;
                    else if (!address.isSiteLocalAddress())
                        continue;
                    
                    statusLog.logLine("Using IP: " + address.getHostAddress());

                    return address;
                }
            }
            
            InetAddress thisIp = InetAddress.getLocalHost();

            InetAddress[] addresses = InetAddress.getAllByName(thisIp.getHostName());

            //first simply list all
            for(int i = 0; i < addresses.length; i++)
            {
                statusLog.logLine("-" + thisIp.getHostName() + " / " +
                        addresses[i].getHostAddress());
            }

            //try to find matching full IP address:
            for(int i = 0; i < addresses.length; i++)
            {
                statusLog.logLine("*" + thisIp.getHostName() + " / " +
                        addresses[i].getHostAddress());

                if(addresses[i].isLoopbackAddress())
                    continue;
                else if (!addresses[i].isSiteLocalAddress())
                    continue;
                else if (!(addresses[i] instanceof Inet4Address) )
                    continue;

                String ipString = addresses[i].getHostAddress();

                int byte0 = Integer.parseInt(ipString.substring(0, ipString.indexOf(".")));
                ipString = ipString.substring(ipString.indexOf(".")+1, ipString.length());
                int byte1 = Integer.parseInt(ipString.substring(0, ipString.indexOf(".")));
                ipString = ipString.substring(ipString.indexOf(".")+1, ipString.length());
                int byte2 = Integer.parseInt(ipString.substring(0, ipString.indexOf(".")));

                if(byte0 == limitOnly0 && byte1 == limitOnly1 && byte2 == limitOnly2)
                {
                    statusLog.logLine("Using IP: " + addresses[i].getHostAddress());
                    return addresses[i];
                }
                else
                {
                    //match the third byte against the range 0 .. limit3Max-1
                    for(int l = 0; l < limit3Max; l++)
                    {
                        if(byte0 == limitOnly0 && byte1 == limitOnly1 && byte2 == l)
                        {
                            statusLog.logLine("Subnet range using IP: " + addresses[i].getHostAddress());
                            return addresses[i];
                        }
                    }
                }
            }

            //try to find partially matching address:
            for(int i = 0; i < addresses.length; i++)
            {
                statusLog.logLine("*" + thisIp.getHostName() + " / " +
                        addresses[i].getHostAddress());

                if(addresses[i].isLoopbackAddress())
                    continue;
                else if (!addresses[i].isSiteLocalAddress())
                    continue;
                else if (!(addresses[i] instanceof Inet4Address) )
                    continue;

                String ipString = addresses[i].getHostAddress();

                int byte0 = Integer.parseInt(ipString.substring(0, ipString.indexOf(".")));
                ipString = ipString.substring(ipString.indexOf(".")+1, ipString.length());
                int byte1 = Integer.parseInt(ipString.substring(0, ipString.indexOf(".")));
                ipString = ipString.substring(ipString.indexOf(".")+1, ipString.length());
                int byte2 = Integer.parseInt(ipString.substring(0, ipString.indexOf(".")));

                //match the third byte against the range 0 .. limit3Max-1
                    for(int l = 0; l < limit3Max; l++)
                    {
                        if(byte0 == limitOnly0 && byte1 == limitOnly1 && byte2 == l)
                        {
                            statusLog.logLine("Using IP from valid subnet range: " + addresses[i].getHostAddress());
                            return addresses[i];
                        }
                    }
            }


            statusLog.logLine("No matching subnet, using other address...");
            statusLog.logLine("Using IP: " + InetAddress.getLocalHost().getHostAddress());

            return InetAddress.getLocalHost();
        }

    static String lastMessage;
    static String lastMessageTitle;
    static int lastErrorCode;
}
