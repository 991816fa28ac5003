package app.milerex;

/**
 * Receives what the network connection (WifiConnection) reports: incoming data, status texts and
 * the open/closed state of the link.
 */
public interface NetLogListener {
    /**
     * One received chunk; each char 0..255 stands for one raw byte.
     */
    void onData(String data);
    /**
     * A connection or timeout status text, e.g. "WAIT RESPONSE TIMEOUT!".
     */
    void onStatus(String message);
    /**
     * The link is open (state 4).
     */
    void setNetOpen();
    /**
     * The link is down.
     */
    void setNetClosed();
}
