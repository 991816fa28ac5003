/*
 * Base window for one display, holding an id, a name, a data value and two option objects. setData
 * stores a value, runs each registered DataChangedListener in order and then repaints. The parser
 * uses isSameAs to decide whether to keep the current display list or replace it. Closing the
 * window only hides it.
 */
package app.milerex;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DisplayFrame extends JFrame implements WindowListener {

    public String defaultTitle = "Display";
	private String displayName;
	private int displayId = 0;
	/**
	 * Holds DataChangedListener objects; addRefreshListener turns away null and duplicate entries.
	 */
	private Vector refreshListeners = new Vector();
    public Object data;
    public Object optionB;
    public Object optionC;

    
	//================================================================
    //
    // Constructor...
    //
	public DisplayFrame(){
		super();
		this.setIconImage(App.appIcon);
        this.setBounds(40, 40, 300, 300);
		this.addWindowListener(this);
		// An empty string until the full constructor or setData replaces it.
		data = new String();
	}
	
	public DisplayFrame(int did, String n, Object d, Object opB, Object opC){
		// Runs the no-argument constructor first to set the icon, bounds and window listener. The
		// title joins defaultTitle and the name, for example "Display - Speed".
		this();
		displayId = did;
		displayName = n;
		data = d;
		optionB = opB;
		optionC = opC;
		this.setTitle(defaultTitle + " - " + displayName);
	}

	
	//================================================================
    //
    // DisplayFrame methods
    //
	public final void showDisplay(){
		App.statusLog.logInfo("SHOW DISPLAY --> " + defaultTitle);
		setVisible(true);
	}
	
	/**
	 * Overrides Component.getName and setName, so the component's name is the display name.
	 */
	public String getName(){
		return displayName;
	}
	
	public void setName(String n){
		displayName = n;
	}
	
    public final Object getData(){
    	return data;
    }
 
    /**
     * Listeners run before the repaint, on the caller's thread, and read the new value through
     * getData.
     */
    public final void setData(Object o){
    	data = o;
    	
    	// Callbacks...
    	//
		Iterator listeners = refreshListeners.iterator();
		while(listeners.hasNext()){
			DataChangedListener l = (DataChangedListener)listeners.next();
			l.onDataChanged();
		}
		
    	refresh();
    }
    
    public void refresh(){
		getContentPane().repaint();
    }
	
	
	//================================================================
    //
    // Implementation: WindowListener
    //
	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		// Hides the frame instead of disposing it, so showDisplay can bring the same frame back.
		setVisible(false);
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
		// Re-applies the current look and feel to every child component when the window is
		// restored or first opened.
		SwingUtilities.updateComponentTreeUI(this);
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
		SwingUtilities.updateComponentTreeUI(this);
	}

	
	//================================================================
    //
    // Methods
    //
	public final int getDisplayId(){
		return displayId;
	}
	
	public final void addRefreshListener(DataChangedListener l){
		// contains compares with equals, so an equal listener is added only once.
		if(l != null && !refreshListeners.contains(l)){
	    	refreshListeners.add(l);
		}
    }

	/**
	 * Returns true only when id, name, option B, option C and runtime class all match, with null
	 * matching only null; data is not compared. The early returns cover a null field here against
	 * a non-null one there, and the reverse case fails at equals.
	 */
	public final boolean isSameAs(DisplayFrame disp){
		if(this.getName() == null && disp.getName() != null) return false;
		if(optionC == null && disp.optionC != null) return false;
		if(optionB == null && disp.optionB != null) return false;
		if(this.getClass() == null && disp.getClass() != null) return false;
		if(this.displayId == disp.displayId &&			// ID - same
				((this.getName() == null && disp.getName() == null) ||
					this.getName().equals(disp.getName())) &&	// Name -- null-safe
				((optionC == null && disp.optionC == null) ||
					optionC.equals(disp.optionC)) &&	// Option C - null-safe
				((optionB == null && disp.optionB == null) ||
					optionB.equals(disp.optionB)) &&	// Option B - null-safe
				((this.getClass() == null && disp.getClass() == null) ||
					this.getClass().equals(disp.getClass()))){	// Type - null-safe
			return true;
		}
		else return false;
	}
	
}
