package app.milerex;

/** 
 * Receives status reports from the loader tasks.
 */
 public interface LoadListener {

	/**
	 * Resets the listener's status
	 */
	public void onReset();
	/**
	 * A status message
	 * @param message
	 */
	public void onMessage(String message);
	/**
	 * The result of an operation
	 * @param message
	 */
	public void onResult(String message);

}
