/*
 * Maps display ids to frames, keeping insertion order, and notifies each DisplaysChangedListener
 * after every add or clear. Callers also read and replace the public map directly, which bypasses
 * those notifications.
 */
package app.milerex;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
* Class Display Registry
* 
*/
public final class DisplayRegistry {

	/**
	 * Keys are decimal strings of the id: id 7 is stored under "7".
	 */
	public LinkedHashMap displays = new LinkedHashMap();
	public Vector listeners = new Vector();


	 public DisplayRegistry() {
		super();
	}
	 

	//================================================================
    //
    // Methods
    //
	public final void addDisplay(int id, DisplayFrame disp){
		// A repeated id replaces the old frame but keeps its first insertion position.
		displays.put(String.valueOf(id), disp);
		Iterator li = listeners.iterator();
		while(li.hasNext()){
			((DisplaysChangedListener)li.next()).onDisplaysChanged();
		}
	}
	
	public final DisplayFrame getDisplay(int id){
		return (DisplayFrame)displays.get(String.valueOf(id));
	}
	
	public final DisplayFrame getDisplayByKey(String key){
		return (DisplayFrame)displays.get(key);
	}
	
	public final void clearDisplays(){
		displays.clear();
		Iterator li = listeners.iterator();
		while(li.hasNext()){
			((DisplaysChangedListener)li.next()).onDisplaysChanged();
		}
	}
	
}
