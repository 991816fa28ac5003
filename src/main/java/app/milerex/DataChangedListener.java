/*
 * Callback that DisplayFrame.setData runs on each registered listener after storing new data.
 */
package app.milerex;

public interface DataChangedListener {

	public void onDataChanged();
	
}
