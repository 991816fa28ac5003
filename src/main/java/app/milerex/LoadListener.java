package app.milerex;

/** 
 * Receives status reports from the loader tasks.
 */
 public interface LoadListener {

	/**
	 * A loader task completed successfully
	 */
	public void onTaskSuccess();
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

	// the names the callers use
	default void showStatus(String message) { onMessage(message); }
	default void setMessage(String message) { onMessage(message); }
	default void onFinished(String message) { onResult(message); }
	default void setStatus(String message) { onResult(message); }
	default void onSuccess() { onTaskSuccess(); }
	default void taskCompleted() { onTaskSuccess(); }

}
