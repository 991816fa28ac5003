package de.melrotec.rp6loader;

import app.milerex.CloseAction;
import app.milerex.ConsoleLog;
import app.milerex.Global;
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
	private static boolean commandLineMode = false;
	private static JWindow splashWindow;
	private static SplashLabel splashLabel;
	
	private static Timer animTimer;
	private static Timer closeTimer;
	
	private static long startMillis = 0;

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
				// The look and feel must be installed before MainFrame is built.
				UIManager.setLookAndFeel("de.melrotec.plaf.rp6loader.RP6LookAndFeel");

				Global.statusLog.loadLocalizedText();

				// Create logfile
				LogState logStateOfStatusLog = Global.statusLog.getLogState();
				// In console mode no LogWriter is created.
				if(!Global.consoleMode)
					logStateOfStatusLog.writer = new LogWriter(logStateOfStatusLog.logFile, logStateOfStatusLog.logName);
				
				new Global();
				Global.statusLog.loadLocalizedText();
				
				Global.statusLog.logLine("Global->Enabling log panel...");
				
				LogPanel logPanel = Global.statusLog.getLogPanel();
				JTextPane pane = Global.programTerminal.getPane();
				logPanel.pane = pane;
				logPanel.document = (DefaultStyledDocument) pane.getStyledDocument();
					
				JPopupMenu.setDefaultLightWeightPopupEnabled(false);
				
				// Reapplies the look and feel to the writer built before it was installed.
				SwingUtilities.updateComponentTreeUI(Global.statusLog.getLogState().writer);
				Global.mainFrame = new MainFrame();
				SwingUtilities.updateComponentTreeUI(Global.mainFrame);
				
				Global.statusLog.logColor("RobotLoader is ready to go.", Color.green);
				Global.statusLog.loadLocalizedText();
			}
			else
			{
				Global.statusLog.logLine("RobotLoader - COMMANDLINE MODE");
				new Global(true); // Init Global for commandlinemode
				Global.statusLog.loadLocalizedText();
			}
		}
		catch(Exception e)
		{
			// Failures are logged, not rethrown, so main carries on with the splash.
			Global.statusLog.logException(e, "Init: Loading failed!");
		}
	}
	
	public static void main(String[] args)
	{
		startMillis = System.currentTimeMillis();
		String sessionID = "_"+startMillis;
		
		String logDir = "logfiles";
		Global.commandArgs = args;
		if(args.length > 0)
			for(String arg : args)
			{
				// Two passes over args, because -logdir and -c must be known before the ConsoleLog
				// exists. contains() matches anywhere, and the +8 skips the 8 characters of
				// "-logdir=", so "-logdir=out/logs" gives "out/logs".
				if(arg.contains("-logdir="))
					logDir = arg.substring(arg.indexOf("-logdir=")+8);
				// 11 is the length of "-configdir=".
				if(arg.contains("-configdir="))
					Global.configDir = arg.substring(arg.indexOf("-configdir=")+11);
				if(arg.equals("-c") || arg.equals("-command"))
				{
					commandLineMode = true;
					Global.consoleMode = true;
				}
			}
			
		Global.statusLog = new ConsoleLog(logDir+"/robotloader_logfile.log", "RobotLoader");
		if(args.length > 0)
		{
			Global.statusLog.printLine("Commandline Arguments:");
			for(String arg : args)
			{
				Global.statusLog.printLine(arg);
				// Later switches win here: "-c -gui" ends in GUI mode, but Global.consoleMode
				// stays true once any -c is seen.
				if(arg.equals("-c") || arg.equals("-command"))
				{
					Global.statusLog.logCommandSwitch();
					commandLineMode = true;
					Global.consoleMode = true;
				}
				else if(arg.equals("-gui"))
				{
					Global.statusLog.logGuiSwitch();
					commandLineMode = false;
				}
				else if(arg.equals("-d"))
				{
					Global.statusLog.printLine("WARNING: DEBUG MODE");
					Global.debugOutput = true;
				}
			}
			Global.statusLog.printLine("-----------------------");
		}
		
		if(!commandLineMode)
		{
			animTimer = new Timer(250, new PollAction());
			// Only created here; the animation timer is the one started.
			closeTimer = new Timer(400, new CloseAction());
			ImageIcon splashImageIcon = new ImageIcon(ClassLoader.getSystemResource("splash4.png"));
			splashLabel = new SplashLabel(splashImageIcon);
			splashLabel.setDoubleBuffered(true);
			splashLabel.setBounds(0, 0, 251, 175);
			splashWindow = new JWindow();
			// With a null layout the BorderLayout constraint is ignored; setBounds places the
			// label.
			splashWindow.getContentPane().setLayout(null);
			splashWindow.getContentPane().add(splashLabel, BorderLayout.CENTER);
			
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres the 251x175 splash: on 1920x1080 the origin is (834, 455).
			splashWindow.setBounds(screenSize.width/2-126, screenSize.height/2-85, 251, 175);
			// Raises the splash on first show, then lets other windows cover it.
			splashWindow.setAlwaysOnTop(true);
			splashWindow.setVisible(true);
			splashWindow.setAlwaysOnTop(false);
		
			try 
			{
				Class.forName(Init.class.getName()).newInstance();
			}
			catch (Exception e)
			{
				Global.statusLog.logException(e, "Init->main->Exception");
			}
			splashWindow.setVisible(true);
			animTimer.start();
		}
		else
			new Init();
	}

	public static JWindow getSplashWindow()
	{
		return splashWindow;
	}

	public static Timer getCloseTimer()
	{
		return closeTimer;
	}

	public static Timer getAnimTimer()
	{
		return animTimer;
	}
}
