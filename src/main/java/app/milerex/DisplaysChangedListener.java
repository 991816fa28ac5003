/*
 * Callback that DisplayRegistry runs after each addDisplay or clearDisplays call.
 */
package app.milerex;

public interface DisplaysChangedListener {

	public void onDisplaysChanged();
	
}
