package app.milerex;

/**
 * Receives the bytes and open/close events of a SerialDriver.
 */
public interface SerialListener {

	public void charReceived(char c);

	public void portOpened();

	public void portClosed();

}
