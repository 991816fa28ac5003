/*
 * Starts the program: main reads the command-line switches into App's static fields, creates the
 * ConsoleLog, and then either shows a splash window and builds the GUI or sets up command-line
 * mode. Both paths run the Init constructor, which reads commandLineMode and logs through
 * App.statusLog, so main must set both before constructing it. The splash window and the two
 * timers live in static fields and are reached through the static getters.
 */
package de.melrotec.rp6loader;

import app.milerex.SplashCloseAction;
import app.milerex.ConsoleLog;
import app.milerex.App;
import app.milerex.LogPanel;
import app.milerex.LogState;
import app.milerex.LogWriter;
import app.milerex.MainFrame;
import app.milerex.PollAction;
import app.milerex.SplashLabel;
import app.milerex.UiBorders;

import de.melrotec.plaf.rp6loader.RP6LookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.text.DefaultStyledDocument;

public class Init 
{
	/**
	 * Set by -c/-command and cleared by -gui in main; the constructor uses it to choose GUI or
	 * command-line setup.
	 */
	private static boolean commandLineMode = false;
	private static JWindow splashWindow;
	private static SplashLabel splashLabel;
	
	private static Timer showTimer;
	private static Timer closeTimer;
	
	private static long startMillis = 0;

	/**
	 * All setup runs inside one try, so an exception is logged through App.statusLog instead of
	 * being thrown.
	 */
	public Init()
	{
		try
		{
			// ##### Figure out which mode we use #####
			if(!commandLineMode)
			{
				// If we're not in commandlinemode, draw AppGUI
				JFrame.setDefaultLookAndFeelDecorated(true);
				JDialog.setDefaultLookAndFeelDecorated(true);
				
				RP6LookAndFeel.setBorders(new UiBorders());
				ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
				UIManager.setLookAndFeel("de.melrotec.plaf.rp6loader.RP6LookAndFeel");

				App.statusLog.loadLocalizedText();

				// Create logfile
				LogState logStateOfStatusLog = App.statusLog.getLogState();
				// The LogWriter is only created outside console mode, so writer stays null
				// otherwise; the later null check depends on this.
				if(!App.consoleMode)
					logStateOfStatusLog.writer = new LogWriter(logStateOfStatusLog.logFile, logStateOfStatusLog.logName);
				
				// App must be created here because App.programTerminal is read just below.
				new App();
				App.statusLog.loadLocalizedText();
				
				App.statusLog.logLine("Global->Enabling log panel...");
				
				LogPanel logPanel = App.statusLog.getLogPanel();
				JTextPane pane = App.programTerminal.getPane();
				// The log panel writes into the terminal's own pane, and the cast requires its
				// document to be a DefaultStyledDocument.
				logPanel.pane = pane;
				logPanel.document = (DefaultStyledDocument) pane.getStyledDocument();
					
				JPopupMenu.setDefaultLightWeightPopupEnabled(false);
				
				// Reapplies the look and feel to the log window, which was created before the App
				// components.
				if(App.statusLog.getLogState().writer != null)
					SwingUtilities.updateComponentTreeUI(App.statusLog.getLogState().writer);
				App.mainFrame = new MainFrame();
				SwingUtilities.updateComponentTreeUI(App.mainFrame);
				
				App.statusLog.logColor("RobotLoader is ready to go.", Color.green);
				App.statusLog.loadLocalizedText();
			}
			else
			{
				App.statusLog.logLine("RobotLoader - COMMANDLINE MODE");
				new App(true); // Init App for commandlinemode
				App.statusLog.loadLocalizedText();
			}
		}
		catch(Exception e)
		{
			App.statusLog.logException(e, "Init: Loading failed!");
		}
	}
	
	public static void main(String[] args)
	{
		startMillis = System.currentTimeMillis();
		String sessionID = "_"+startMillis;
		
		String logDir = "logfiles";
		App.commandArgs = args;
		if(args.length > 0)
			for(String arg : args)
			{
				// Two passes over args, because -logdir, -c and -gui must be known before the ConsoleLog
				// exists. contains() matches anywhere, and the +8 skips the 8 characters of
				// "-logdir=", so "-logdir=out/logs" gives "out/logs".
				if(arg.contains("-logdir="))
					logDir = App.logDir = arg.substring(arg.indexOf("-logdir=")+8);
				// The +11 skips "-configdir=", so "-configdir=cfg" gives "cfg".
				if(arg.contains("-configdir="))
					App.configDir = arg.substring(arg.indexOf("-configdir=")+11);
				// In this pass "-gui" only resets consoleMode; commandLineMode is corrected in the
				// second pass.
				if(arg.equals("-c") || arg.equals("-command"))
				{
					commandLineMode = true;
					App.consoleMode = true;
				}
				if(arg.equals("-gui"))
					App.consoleMode = false;
			}
			
		// With no -logdir switch the log path is "logfiles/robotloader_logfile.log".
		App.statusLog = new ConsoleLog(logDir+"/robotloader_logfile.log", "RobotLoader");
		if(args.length > 0)
		{
			App.statusLog.printLine("Commandline Arguments:");
			for(String arg : args)
			{
				App.statusLog.printLine(arg);
				// Later switches win here: "-c -gui" ends in GUI mode, with App.consoleMode
				// false as in a plain GUI start.
				if(arg.equals("-c") || arg.equals("-command"))
				{
					App.statusLog.logCommandSwitch();
					commandLineMode = true;
					App.consoleMode = true;
				}
				else if(arg.equals("-gui"))
				{
					App.statusLog.logGuiSwitch();
					commandLineMode = false;
					App.consoleMode = false;
				}
				else if(arg.equals("-d"))
				{
					App.statusLog.printLine("WARNING: DEBUG MODE");
					App.debugOutput = true;
				}
			}
			App.statusLog.printLine("-----------------------");
		}
		
		if(!commandLineMode)
		{
			// Fires every 250 ms once started below.
			showTimer = new Timer(250, new PollAction());
			// Only created here; the show timer is the one started.
			closeTimer = new Timer(400, new SplashCloseAction());
			ImageIcon splashImageIcon = new ImageIcon(ClassLoader.getSystemResource("splash4.png"));
			splashLabel = new SplashLabel(splashImageIcon);
			splashLabel.setDoubleBuffered(true);
			splashLabel.setBounds(0, 0, 251, 175);
			splashWindow = new JWindow();
			splashWindow.getContentPane().setLayout(null);
			splashWindow.getContentPane().add(splashLabel, BorderLayout.CENTER);
			
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Centers the 251x175 window by fixed offsets; a 1920x1080 screen gives an origin of
			// (834, 455).
			splashWindow.setBounds(screenSize.width/2-126, screenSize.height/2-85, 251, 175);
			splashWindow.setAlwaysOnTop(true);
			// Raising it to the top once and then dropping the flag brings the splash to the front
			// without pinning it there.
			splashWindow.setVisible(true);
			splashWindow.setAlwaysOnTop(false);
		
			try 
			{
				// Runs the constructor's GUI setup reflectively while the splash is visible; this
				// catch only sees failures that escape the constructor, such as reflection errors.
				Class.forName(Init.class.getName()).newInstance();
			}
			catch (Exception e)
			{
				App.statusLog.logException(e, "Init->main->Exception");
			}
			splashWindow.setVisible(true);
			// The splash is shown again and polling starts only after the GUI has been built.
			showTimer.start();
		}
		else
			new Init();
	}

	/**
	 * In command-line mode these getters return null, because main creates no splash window or
	 * timers there.
	 */
	public static JWindow getSplashWindow()
	{
		return splashWindow;
	}

	public static Timer getCloseTimer()
	{
		return closeTimer;
	}

	public static Timer getShowTimer()
	{
		return showTimer;
	}
}
