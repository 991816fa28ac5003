/*
 * Builds the program's main window, a fixed-size frame with a menu bar over a tabbed pane whose
 * tabs are shared panels held in static fields on App. The constructor gives every menu item an
 * action command string and a listener: loader, upload, bootloader and most WiFi commands go to
 * App.fileListPanel, save and clear commands go to the terminal panels, and window, dialog and
 * exit commands come back to actionPerformed here, which dispatches on the command string. The
 * serial and network terminals can be moved out into their own TerminalWindow and back, and one
 * menu item does both by switching its text and command. App.messages and the App panels must
 * exist before this frame is built, because field initializers and the constructor read them.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

//main tabbed frame
@SuppressWarnings("serial")
public final class MainFrame extends JFrame implements ActionListener, WindowListener, WindowStateListener  {
	
	// menus
	
	private   JMenuBar menuBar = new JMenuBar();    // main menu
	// --> file menu
	private   JMenu fileMenu = new JMenu(App.messages.getString("main.m1")); 
	private   JMenuItem connectItem = new JMenuItem(App.messages.getString("main.m1_connect"));
	private   JMenuItem openItem = new JMenuItem(App.messages.getString("main.m1_open_only"));
	/**
	 * Reuses the plain open label with " WIFI" appended; the constructor sends this item to
	 * App.netFileListPanel instead of App.fileListPanel.
	 */
	private   JMenuItem openWifiItem = new JMenuItem(App.messages.getString("main.m1_open_only") + " WIFI");
	private   JMenuItem closeItem = new JMenuItem(App.messages.getString("main.m1_close"));
	private   JMenuItem refreshItem = new JMenuItem(App.messages.getString("main.m1_refresh"));
	private   JMenuItem uploadItem = new JMenuItem(App.messages.getString("main.m1_upload"));
	private   JMenuItem uploadStartItem = new JMenuItem(App.messages.getString("main.m1_upload_start"));
	private   JMenuItem eraseItem = new JMenuItem(App.messages.getString("main.m1_erase"));
	private   JMenuItem startItem = new JMenuItem(App.messages.getString("main.m1_start"));
	/**
	 * The label reads as stop, but the constructor gives this item the command "RESET".
	 */
	private   JMenuItem stopItem = new JMenuItem(App.messages.getString("main.m1_stop"));
	private   JMenuItem exitItem = new JMenuItem(App.messages.getString("main.m1_exit"));    // --> close
	// --> settings menu
	private   JMenu settingsMenu = new JMenu(App.messages.getString("main.m2"));
	private   JMenuItem prefsItem = new JMenuItem(App.messages.getString("main.m2_prefs"));
	private   JMenuItem saveTermItem = new JMenuItem(App.messages.getString("main.m2_saveT"));
	/**
	 * Uses a fixed English label instead of a resource-bundle key, as do the other network,
	 * discovery, bootload and WiFi items below.
	 */
	private   JMenuItem saveNetTermItem = new JMenuItem("Save Network Terminal");
	
	private   JMenuItem saveLogItem = new JMenuItem(App.messages.getString("main.m2_saveL"));
	private   JMenuItem clearTermItem = new JMenuItem(App.messages.getString("main.m2_clearT"));
	private   JMenuItem clearLogItem = new JMenuItem(App.messages.getString("main.m2_clearL"));
	private   JMenuItem clearNetTermItem = new JMenuItem("Clear Network Terminal");
	private   JMenuItem discoverItem = new JMenuItem("Discover WIFI Devices");
	private   JMenuItem wifiRemoteItem = new JMenuItem("WIFI Remote Control");
	// --> window menu
	private   JMenu windowMenu = new JMenu(App.messages.getString("main.m3"));
	private   JMenuItem loaderTabItem = new JMenuItem(App.messages.getString("main.tabs.loader"));
	private   JMenuItem hexTabItem = new JMenuItem(App.messages.getString("main.tabs.hex"));
	private   JMenuItem terminalTabItem = new JMenuItem(App.messages.getString("main.tabs.terminal"));
	private   JMenuItem netTerminalTabItem = new JMenuItem(App.messages.getString("main.tabs.netterminal"));
	private   JMenuItem diagnosticsTabItem = new JMenuItem(App.messages.getString("main.tabs.diagnostics"));
	private   JMenuItem logTabItem = new JMenuItem(App.messages.getString("main.tabs.log"));
	
	private   JMenuItem detachTermItem = new JMenuItem(App.messages.getString("main.m3_detach_term"));
	private   JMenuItem detachNetTermItem = new JMenuItem(App.messages.getString("main.m3_detach_netterm"));
	
	// --> help menü
	private   JMenu helpMenu = new JMenu(App.messages.getString("main.m4"));
	private   JMenuItem aboutItem = new JMenuItem(App.messages.getString("main.m4_about"));
	private   JMenuItem helpItem = new JMenuItem(App.messages.getString("main.m4_help"));
	// --> bootloader options
	private   JMenu bootloadMenu = new JMenu("Bootload Options");
	private   JMenuItem enableLedsItem = new JMenuItem(App.messages.getString("main.m2_enableLEDs"));
	private   JMenuItem disableLedsItem = new JMenuItem(App.messages.getString("main.m2_disableLEDs"));
	private   JMenuItem enableAutostartItem = new JMenuItem("Enable Autostart");
	private   JMenuItem disableAutostartItem = new JMenuItem("Disable Autostart");
	// --> wifi SERIAL options
	private   JMenu wifiConfigMenu = new JMenu("WiFi SERIAL Config");
	private   JMenuItem  resetWifiModuleItem = new JMenuItem("Reset WiFi Module");
	private   JMenuItem  enablePassthroughItem = new JMenuItem("Enable Passthrough mode");
	private   JMenuItem  resetPassthroughItem = new JMenuItem("Reset WiFi + Enable Passthrough");
	private   JMenuItem  runConfigScriptItem = new JMenuItem("Run WiFi Config Script");
	private   JMenuItem  runConfigNoResetItem = new JMenuItem("Run WiFi Config Script, no reset");
	private   JMenuItem configureWifiItem = new JMenuItem("Configure WIFI Settings");
	private   JMenuItem wifiSelfTestItem = new JMenuItem("WIFI AUTO CONFIG + TEST");
	// PANELS
	private   JPanel contentPanel = new JPanel();           // drawing pane
	/**
	 * Tabs are drawn along the bottom edge; the pane fills the content panel's CENTER.
	 */
	private   JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM); // for tabs
	// DIALOGS
	private   AboutFrame aboutDialog = new AboutFrame();    // info
	private   PreferencesDialog prefsDialog = new PreferencesDialog(); // preferences
	/**
	 * Each terminal has its own window, which hosts that terminal's panel only while the panel is
	 * detached from the tabs.
	 */
	private   TerminalWindow terminalWindow = new TerminalWindow(); // terminal window
	private   TerminalWindow netTerminalWindow = new TerminalWindow(); // terminal window
	
	// Constructor
	public  MainFrame() {
		super();
		
		// set the frame title
		this.setTitle(App.messages.getString("main.program_title"));
		
		// get icon
		this.setIconImage(App.appIcon);
		
		// Screen size is read once; the frame does not re-centre if the display changes later.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Centres a 635x500 frame. For a 1920x1080 screen, x = 960 - 314 = 646 and y = 540 - 260 =
		// 280.
		this.setBounds( (screen.width/2) - 314, (screen.height/2) - 260, 635, 500); // mid position
		// Routes the close button to windowClosing, which calls App.shutdown just like the exit
		// item.
		this.addWindowListener(this);
		this.setResizable(false);


		// create menus
		fileMenu.add(connectItem);
		fileMenu.add(openItem);
		fileMenu.add(openWifiItem);
		fileMenu.add(closeItem);
		fileMenu.add(refreshItem);
		
		fileMenu.addSeparator();
		fileMenu.add(uploadItem);
		fileMenu.add(uploadStartItem);
		fileMenu.add(eraseItem);
		fileMenu.addSeparator();
		fileMenu.add(startItem);
		fileMenu.add(stopItem);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);
		menuBar.add(fileMenu);
		
		settingsMenu.add(prefsItem);

		settingsMenu.addSeparator();
		settingsMenu.add(saveTermItem);
		settingsMenu.add(saveNetTermItem);
		settingsMenu.add(saveLogItem);
		settingsMenu.addSeparator();
		settingsMenu.add(clearTermItem);
		settingsMenu.add(clearLogItem);
		settingsMenu.add(clearNetTermItem);
		settingsMenu.addSeparator();
		bootloadMenu.add(enableLedsItem);
		bootloadMenu.add(disableLedsItem);
		bootloadMenu.addSeparator();
		bootloadMenu.add(enableAutostartItem);
		bootloadMenu.add(disableAutostartItem);
		settingsMenu.add(bootloadMenu);
		
		settingsMenu.addSeparator();
		wifiConfigMenu.add(resetWifiModuleItem);
		wifiConfigMenu.addSeparator();
		wifiConfigMenu.add(enablePassthroughItem);
		wifiConfigMenu.add(resetPassthroughItem);
		wifiConfigMenu.addSeparator();
		wifiConfigMenu.add(configureWifiItem);
		wifiConfigMenu.add(wifiSelfTestItem);
		// The discovery item is added whether or not networking is enabled.
		settingsMenu.add(discoverItem);
		// The WiFi config submenu, the network terminal tab and detach items and the network tabs
		// only appear when App.networkEnabled is true.
		if( App.networkEnabled ) settingsMenu.add(wifiConfigMenu);
		menuBar.add(settingsMenu);
		
		
		windowMenu.add(loaderTabItem);
		windowMenu.add(hexTabItem);
		windowMenu.add(terminalTabItem);
		windowMenu.add(diagnosticsTabItem);
		if( App.networkEnabled ) windowMenu.add(netTerminalTabItem);
		windowMenu.add(logTabItem);
		windowMenu.addSeparator();
		windowMenu.add(detachTermItem);
		if( App.networkEnabled ) windowMenu.add(detachNetTermItem);
		menuBar.add(windowMenu);

		helpMenu.add(aboutItem);
		helpMenu.add(helpItem);
		menuBar.add(helpMenu);

		this.setJMenuBar(menuBar);
		
		fileMenu.setMnemonic(KeyEvent.VK_F);
		// Every file-menu item except openWifiItem goes to App.fileListPanel, which must recognise
		// the command strings set below.
		connectItem.addActionListener(App.fileListPanel);
		openItem.addActionListener(App.fileListPanel);
		openWifiItem.addActionListener(App.netFileListPanel);
		closeItem.addActionListener(App.fileListPanel);
		refreshItem.addActionListener(App.fileListPanel);
		uploadItem.addActionListener(App.fileListPanel);
		uploadStartItem.addActionListener(App.fileListPanel);
		eraseItem.addActionListener(App.fileListPanel);
		startItem.addActionListener(App.fileListPanel);
		stopItem.addActionListener(App.fileListPanel);
		 
		// These strings are the only thing the receiving panels see, so renaming one here breaks
		// its handler there.
		connectItem.setActionCommand("CONNECT");
		openItem.setActionCommand("OPEN");
		openWifiItem.setActionCommand("OPEN_WIFI");
		closeItem.setActionCommand("CLOSE");
		refreshItem.setActionCommand("REFRESH");
		uploadItem.setActionCommand("UPLOAD");
		uploadStartItem.setActionCommand("UPLOAD_START");
		eraseItem.setActionCommand("ERASE");
		startItem.setActionCommand("START");
		stopItem.setActionCommand("RESET");
		
		// Ctrl accelerators for upload, upload+start, start, stop (sends RESET) and erase.
		uploadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK));
		uploadStartItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK));
		startItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		stopItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
		eraseItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK));
		
		// Serial and network terminal items use the same SAVE_TERM and CLEAR_TERM commands; only
		// the listener decides which terminal is affected.
		saveTermItem.addActionListener(App.serialTerminalPanel);
		saveNetTermItem.addActionListener(App.netTerminalPanel);
		saveLogItem.addActionListener(App.programTerminal);
		clearTermItem.addActionListener(App.serialTerminalPanel);
		clearNetTermItem.addActionListener(App.netTerminalPanel);
		clearLogItem.addActionListener(App.programTerminal);
		 
		saveTermItem.setActionCommand("SAVE_TERM");
		saveNetTermItem.setActionCommand("SAVE_TERM");
		saveLogItem.setActionCommand("SAVE_LOG");
		clearTermItem.setActionCommand("CLEAR_TERM");
		clearNetTermItem.setActionCommand("CLEAR_TERM");
		clearLogItem.setActionCommand("CLEAR_LOG");
		enableLedsItem.setActionCommand("ENABLE_LEDS");
		disableLedsItem.setActionCommand("DISABLE_LEDS");
		enableAutostartItem.setActionCommand("ENABLE_AUTOSTART");
		disableAutostartItem.setActionCommand("DISABLE_AUTOSTART");
		discoverItem.setActionCommand("DISCOVER");
		wifiRemoteItem.setActionCommand("REMOTE");
		// The _DIAG commands open dialogs in this frame, while the WIFI_CONFIGURE, WIFI_RESET and
		// passthrough commands go to App.fileListPanel.
		configureWifiItem.setActionCommand("WIFI_CONFIGURE_DIAG");
		wifiSelfTestItem.setActionCommand("WIFI_SELFTEST_DIAG");
		runConfigScriptItem.setActionCommand("WIFI_CONFIGURE");
		runConfigNoResetItem.setActionCommand("INITIAL_WIFI_CONFIGURE");
		resetWifiModuleItem.setActionCommand("WIFI_RESET");
		enablePassthroughItem.setActionCommand("ENABLE_WIFI_PASSTHROUGH");
		resetPassthroughItem.setActionCommand("WIFI_RESET_PASSTHROUGH");
		 
		 enableLedsItem.addActionListener(App.fileListPanel);
		 disableLedsItem.addActionListener(App.fileListPanel);
		 disableAutostartItem.addActionListener(App.fileListPanel);
		 enableAutostartItem.addActionListener(App.fileListPanel);
		 // Of the WiFi submenu, only the configure and self-test items are handled by this frame.
		 configureWifiItem.addActionListener(this);
		 wifiSelfTestItem.addActionListener(this);
		 resetPassthroughItem.addActionListener(App.fileListPanel);
		 enablePassthroughItem.addActionListener(App.fileListPanel);
		 resetWifiModuleItem.addActionListener(App.fileListPanel);
		 runConfigScriptItem.addActionListener(App.fileListPanel);
		 runConfigNoResetItem.addActionListener(App.fileListPanel);
		// LED and autostart items start disabled; setLcdOptionsEnabled and setArmOptionsEnabled
		// turn them on once a loader is connected.
		enableLedsItem.setEnabled(false); // for no connected loader
		disableLedsItem.setEnabled(false); // for no connected loader
		enableAutostartItem.setEnabled(false); // for no connected loader
		disableAutostartItem.setEnabled(false);
		discoverItem.addActionListener(this);
		wifiRemoteItem.addActionListener(this);
		exitItem.addActionListener(this);
		prefsItem.addActionListener(this);
		aboutItem.addActionListener(this);
		helpItem.addActionListener(this);
		exitItem.setActionCommand("EXIT");
		prefsItem.setActionCommand("PREFS");
		aboutItem.setActionCommand("ABOUT");
		helpItem.setActionCommand("HELP");
		
		loaderTabItem.addActionListener(this);
		hexTabItem.addActionListener(this);
		terminalTabItem.addActionListener(this);
		netTerminalTabItem.addActionListener(this);
		diagnosticsTabItem.addActionListener(this);
		logTabItem.addActionListener(this);
		detachTermItem.addActionListener(this);
		detachNetTermItem.addActionListener(this);
		
		// Plain function keys with no modifier: F2 to F7 select tabs.
		loaderTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2,0));
		hexTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3,0));
		terminalTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4,0));
		diagnosticsTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5,0));
		netTerminalTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6,0));
		logTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7,0));
		// F11 and F12 both detach and reattach, because the item's command is swapped on each use.
		detachTermItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11,0));
		detachNetTermItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12,0));
		
		loaderTabItem.setActionCommand("SHOW_LOADER");
		hexTabItem.setActionCommand("SHOW_HEX");
		terminalTabItem.setActionCommand("SHOW_TERMINAL");
		netTerminalTabItem.setActionCommand("SHOW_NETTERMINAL");
		diagnosticsTabItem.setActionCommand("SHOW_DIAGNOSTICS");
	    logTabItem.setActionCommand("SHOW_LOG");
	    detachTermItem.setActionCommand("DETACH_TERM");
	    detachNetTermItem.setActionCommand("DETACH_NETTERM");
		
	    // The tab order matters: the serial terminal is reattached right after the hex tab, the
	    // network terminal right after the serial terminal (or the hex tab while that is detached).
	    tabbedPane.addTab( App.messages.getString( "main.tabs.loader") , App.fileListPanel ); 
	    // When networking is enabled, the network loader tab sits second, so the hex tab's index
	    // moves up by one.
	    if( App.networkEnabled ) tabbedPane.addTab( App.messages.getString( "main.tabs.loader_net") , App.netFileListPanel );
	    tabbedPane.addTab( App.messages.getString( "main.tabs.hex" ), App.hexViewPanel );
	    tabbedPane.addTab( App.messages.getString( "main.tabs.terminal"),App.serialTerminalPanel);
	    if( App.networkEnabled ) tabbedPane.addTab( App.messages.getString( "main.tabs.netterminal"),App.netTerminalPanel);
	    tabbedPane.addTab( App.messages.getString( "main.tabs.diagnostics"), App.toolsPanel );
	    tabbedPane.addTab( App.messages.getString( "main.tabs.log"),App.programTerminal);
	    tabbedPane.setBorder(new EmptyBorder(0,0,0,0));
	    tabbedPane.setFocusable(false);
	    // App.hexViewPanel is notified on every tab selection change.
	    tabbedPane.addChangeListener(App.hexViewPanel);
	    // set content pane
	    contentPanel.setLayout(new BorderLayout());
		contentPanel.add(tabbedPane, BorderLayout.CENTER);
		this.setContentPane(contentPanel);
		
		// add window state listener
		addWindowStateListener(this);
		
		// set terminal window title
		terminalWindow.setTitle("RobotLoader Serial Terminal");
		netTerminalWindow.setTitle("RobotLoader Network Terminal");
	}
	
	// set led items enabled/disabled
	public final void setLcdOptionsEnabled(boolean enabled) {
		enableLedsItem.setEnabled(enabled);
		disableLedsItem.setEnabled(enabled);
	}
	
	// set autostart items enabled/disabled
		public final void setArmOptionsEnabled(boolean enabled) {
			enableAutostartItem.setEnabled(enabled);
			disableAutostartItem.setEnabled(enabled);
		}
		
    // select a tab
	
	public final void showPanel(JComponent comp) {
		// JTabbedPane throws IllegalArgumentException if comp is not currently a tab, for example
		// a detached terminal, or a network panel while networking is off.
		tabbedPane.setSelectedComponent(comp);
	}
    
	// handle menu actions
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		App.statusLog.debug("RP6LoaderGUI.actionPerformed: " + event.getActionCommand());
		// Commands that match no branch are logged above and otherwise ignored.
		if( event.getActionCommand().equals("EXIT") ) {
			App.shutdown();
		} 
		else if (event.getActionCommand().equals( "PREFS") ) {
			prefsDialog.setVisible(true);
			// Runs once setVisible returns, so the status log is updated after the preferences
			// dialog has been shown.
			App.statusLog.update();
		} 
		else if( event.getActionCommand().equals("WIFI_CONFIGURE_DIAG") ) {
			// Created on first use and stored on App; later calls show the same instance again.
			if( App.wifiPanel == null ) App.wifiPanel = new WifiConfigFrame();
			App.wifiPanel.setVisible(true);
		}
		else if( event.getActionCommand().equals("WIFI_SELFTEST_DIAG") ) {
			if( App.selftestFrame == null ) App.selftestFrame = new SelftestFrame();
			App.selftestFrame.setVisible(true);
		}
		
		else if( event.getActionCommand().equals("ABOUT") ) {
			aboutDialog.setVisible(true);
			App.statusLog.update();
		}
		else if( event.getActionCommand().equals("SHOW_LOADER") ) {
			tabbedPane.setSelectedComponent(App.fileListPanel);
		}
		else if( event.getActionCommand().equals("SHOW_HEX") ) {
			tabbedPane.setSelectedComponent(App.hexViewPanel);
		}
		else if( event.getActionCommand().equals("SHOW_TERMINAL")) {
			tabbedPane.setSelectedComponent(App.serialTerminalPanel);
		}
		else if( event.getActionCommand().equals("SHOW_NETTERMINAL")) {
			tabbedPane.setSelectedComponent(App.netTerminalPanel);
		}
		else if( event.getActionCommand().equals("SHOW_DIAGNOSTICS")) {
			tabbedPane.setSelectedComponent(App.toolsPanel);
		}
		else if( event.getActionCommand().equals("SHOW_LOG")) {
			tabbedPane.setSelectedComponent(App.programTerminal);
		}
		else if( event.getActionCommand().equals("DISCOVER") ) {
			// Unlike the WiFi dialogs, App.discoveryFrame is not created here and must already
			// exist.
			App.discoveryFrame.setVisible(true);
		} 
		else if( event.getActionCommand().equals("DETACH_TERM") ) {
			// The tab item is disabled because the panel will no longer be a tab; selecting it
			// would throw in setSelectedComponent.
			terminalTabItem.setEnabled(false);
			// The panel is removed from the tabs before the window attaches it, since a Swing
			// component has only one parent.
			tabbedPane.remove(App.serialTerminalPanel);
			terminalWindow.attach(App.serialTerminalPanel);
			terminalWindow.setVisible(true);
			// Switching text and command makes the next press of the same item (or F11) reattach.
			detachTermItem.setText("Reattach Terminal");
			detachTermItem.setActionCommand("REATTACH_TERM");
		}
		else if( event.getActionCommand().equals("REATTACH_TERM") ) {
			reattachTerminal();
		} 
		else if( event.getActionCommand().equals("DETACH_NETTERM") ) {
			netTerminalTabItem.setEnabled(false);
			tabbedPane.remove(App.netTerminalPanel);
			netTerminalWindow.attach(App.netTerminalPanel);
			netTerminalWindow.setVisible(true);
			detachNetTermItem.setText("Reattach Network Terminal");
			detachNetTermItem.setActionCommand("REATTACH_NETTERM");
		}
		else if( event.getActionCommand().equals("REATTACH_NETTERM") ) {
			reattachNetTerminal();
		}	
		else if( event.getActionCommand().equals("HELP") ) {
			App.showInfo(App.messages.getString("no.help"),App.messages.getString("info.msgTitle"));
		}
	}
	
	
	// reattach terminal tab
	
	public final void reattachTerminal() {
		// Takes the panel back from the window before inserting it as a tab again. Example: with
		// networking on, the tabs are loader 0, network loader 1, hex 2, so the terminal returns
		// at index 3.
		terminalWindow.release();
		terminalWindow.setVisible(false); 
		tabbedPane.insertTab(App.messages.getString("main.tabs.terminal"), null, App.serialTerminalPanel, "", tabbedPane.indexOfComponent(App.hexViewPanel) + 1);
		detachTermItem.setText("Detach Terminal");
		detachTermItem.setActionCommand("DETACH_TERM");
		// Re-enabled only after the tab exists, so the F4 selection cannot fail.
		terminalTabItem.setEnabled(true);
	}
	
	// reattach network terminal 
	
	public final void reattachNetTerminal() {
		// Example: with the serial terminal attached at 3 and hex at 2, the network terminal goes
		// to max(3,2)+1 = 4; with the serial terminal detached, it goes to max(-1,2)+1 = 3.
		netTerminalWindow.release();
		netTerminalWindow.setVisible(false); 
		// indexOfComponent gives -1 for a detached serial terminal, so the hex tab's index is taken.
		tabbedPane.insertTab(App.messages.getString("main.tabs.netterminal"), null, App.netTerminalPanel, "",
				Math.max(tabbedPane.indexOfComponent(App.serialTerminalPanel), tabbedPane.indexOfComponent(App.hexViewPanel)) + 1);
		// Restores the detach label and command, so the next press detaches again.
		detachNetTermItem.setText("Detach Network Terminal");
		detachNetTermItem.setActionCommand("DETACH_NETTERM");
		netTerminalTabItem.setEnabled(true);
	}
	
	
    // window listener methods

	@Override
	public final void windowActivated(WindowEvent arg0) {
		
	}

	/**
	 * The empty window callbacks exist only because WindowListener and WindowStateListener require
	 * them.
	 */
	@Override
	public final void windowClosed(WindowEvent arg0) {
		
	}

	@Override
	public final void windowClosing(WindowEvent arg0) {
		// Logs the event's parameter string before shutting down, matching the EXIT menu path.
		App.statusLog.debug("RP6LoaderGUI.windowClosing: " + arg0.paramString() );
		App.shutdown();
	}

	@Override
	public final void windowDeactivated(WindowEvent arg0) {
	}

	@Override
	public final void windowDeiconified(WindowEvent arg0) {
		// Re-applies the current look and feel to the whole component tree when the window is
		// restored.
		SwingUtilities.updateComponentTreeUI(this);
	}

	@Override
	public final void windowIconified(WindowEvent arg0) {
	}

	@Override
	public final void windowOpened(WindowEvent arg0) {
		
	}

	@Override
	public final void windowStateChanged(WindowEvent arg0) {
		
	}
	
	/**
	 * Returns the live menu item, so a caller's changes, such as enabling or disabling it, show in
	 * the menu directly.
	 */
	public final JMenuItem getRefreshItem() {
		return refreshItem;
	}


}
