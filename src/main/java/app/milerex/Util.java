package app.milerex;

import de.melrotec.plaf.rp6loader.RP6LookAndFeel;

import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JTextPane;
import javax.swing.UIManager;

/**
 * Util is a Collection of utilities, it creates some often used functions.
 * The most of the methods in this class are static.
 * 
 *
 */
public final class Util {
	
	/**
	 * Constructor
	 * Stores the status log and creates an error Dialog only if the GUI is in use.
	 */
	public Util(ConsoleLog statusLog){
		// exceptionDialog stays null in console mode, so code that uses it must check for null first.
		this.statusLog = statusLog;
		//For debugging, create an exception dialog when the GUI is in use!
		if(App.consoleMode == false)
			exceptionDialog = new ExceptionDialog(this.statusLog, this.textPane);
	}
	
	/** The status log, which is provided to the Dialog. */
	public ConsoleLog statusLog;
	/** The ExceptionDialog instance, which is also for debugging, set to null if consoleMode is true. */
	public ExceptionDialog exceptionDialog;
	/** The text pane, provided to the exception dialog, debugging. */
	public JTextPane textPane = new NoWrapTextPane();
	
	
	
	/**
	 * Draws a rectangle around a given component position with around the given width and height
	 * @param g The graphics object
	 * @param x x-position of the new border
	 * @param y y-position of the new border
	 * @param w The width of the border
	 * @param h The height of the border
	 */
	public final static void drawBorder(Graphics g, int x, int y, int w, int h) {
		// Translating to (x, y) and back lets the rectangle be drawn at the origin and leaves the
		// caller's origin as it was.
		g.translate(x, y);
		g.setColor(RP6LookAndFeel.getControlShadow());
		// drawRect covers width+1 by height+1 pixels, so w-1 and h-1 keep the border inside w by
		// h; for w=10 it spans columns 0 to 9.
		g.drawRect(0,0,w-1,h-1);
		g.translate(-x, -y);
	}
	
	
	/**
	 * Get the integer value from a property in the UIManager
	 * @param key The key value which exists in the UIManager
	 * @return The Integer Value from the UIManager
	 */
	public final static int getIntSetting(Object key) {
		// A missing key, a value of another type and an unparsable string all give -1, the same
		// result as a stored -1.
		Object value = UIManager.get(key);
		if (value instanceof Integer)
			return ((Integer)value).intValue();
		if (value instanceof String) {
			try {
				return Integer.parseInt((String)value);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}
	
	
	
	 
	/**
	 * writeFile writes a text passed into to the file passed in
	 * This function handles exceptions here and reports them to the status log.
	 * It can handle FileNotFoundExceptions or IOExceptions, these two are common
	 * exceptions of the FileWriter class!
	 * @param text The text to write to the file
	 * @param file The File to write to
	 * @return The Function returns the following int's:
	 * 0 = no error!
	 * -1 = file not found exception
	 * -2 = IO-Exception
	 * -3 = General other Exception!
	 */
	public final static int writeFile(String text, File file) {
		try{	//catch exceptions
			// Replaces any existing content. FileNotFoundException is caught before IOException
			// because it is a subclass. Errors go to the status log if one exists, else to
			// standard error.
			try (FileWriter i = new FileWriter(file)) {
				i.write(text);
			}
		} 
		catch(FileNotFoundException e) {
			if(App.statusLog != null)
				App.statusLog.reportError(e, "File Not Found Exception!");
			else e.printStackTrace();
			return -1;
		}
		catch(IOException e2) {
			if(App.statusLog != null)
				App.statusLog.reportError(e2, "File IO Exception!");
			else e2.printStackTrace();
			return -2;
		}
		catch(Exception e3) {
			if(App.statusLog != null)
				App.statusLog.reportError(e3, "File Exception!");
			else e3.printStackTrace();
			return -3;
		}
		return 0;
	}
	
	 
	/**
	 * writeFile writes a text passed into to the file passed in
	 * This function handles exceptions here and reports them to the status log.
	 * It can handle FileNotFoundExceptions or IOExceptions, these two are common
	 * exceptions of the FileWriter class!
	 * @param text The text to write to the file
	 * @param filename The Filename to write to, including the path
	 * @return The Function returns the following int's:
	 * 0 = no error!
	 * -1 = file not found exception
	 * -2 = IO-Exception
	 * -3 = General other Exception!
	 */
	public final static int writeFile(String text, String filename) {
		
		
		try{	//catch exceptions
			// Same behaviour and return codes as the File overload, with the path given as a
			// string.
			try (FileWriter i = new FileWriter(filename)) {
				i.write(text);
			}
			
		} 
		catch(FileNotFoundException e) {
			if(App.statusLog != null)
				App.statusLog.reportError(e, "File Not Found Exception!");
			else e.printStackTrace();
			return -1;
		}
		catch(IOException e2) {
			if(App.statusLog != null)
				App.statusLog.reportError(e2, "File IO Exception!");
			else e2.printStackTrace();
			return -2;
		}
		catch(Exception e3) {
			if(App.statusLog != null)
				App.statusLog.reportError(e3, "File Exception!");
			else e3.printStackTrace();
			return -3;
		}
		return 0;
	}
	
	
	/**
	 * appendFile appends a text passed into to the file passed in
	 * This function handles exceptions here and reports them to the status log.
	 * It can handle FileNotFoundExceptions or IOExceptions, these two are common
	 * exceptions of the FileWriter class!
	 * @param text The text to write to the file
	 * @param filename The Filename to write to, including the path
	 * @return The Function returns the following int's:
	 * 0 = no error!
	 * -1 = file not found exception
	 * -2 = IO-Exception
	 * -3 = General other Exception!
	 */
	public final static int appendFile(String text, String filename) {
		
		
		try{	//catch exceptions
			// The true flag appends to the end of the file and creates the file if it does not
			// exist.
			try (FileWriter i = new FileWriter(filename, true)) {
				i.append(text);
			}
			
		} 
		catch(FileNotFoundException e) {
			if(App.statusLog != null)
				App.statusLog.reportError(e, "File Not Found Exception!");
			else e.printStackTrace();
			return -1;
		}
		catch(IOException e2) {
			if(App.statusLog != null)
				App.statusLog.reportError(e2, "File IO Exception!");
			else e2.printStackTrace();
			return -2;
		}
		catch(Exception e3) {
			if(App.statusLog != null)
				App.statusLog.reportError(e3, "File Exception!");
			else e3.printStackTrace();
			return -3;
		}
		return 0;
	}
	
}
