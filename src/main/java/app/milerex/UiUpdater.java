package app.milerex;

import java.util.Vector;

/**
 * Runs on the event thread after a state change or a response timeout of a WifiConnection: tells
 * the listeners whether the link is open and passes on a pending timeout as a status text.
 */
final class UiUpdater implements Runnable {
    private WifiConnection conn;

    UiUpdater(WifiConnection conn) {
        this.conn = conn;
    }

    @Override
    public final void run() {
        // A copy, since command threads add listeners meanwhile.
        Vector copy = new Vector(conn.listeners);
        int code = conn.failCode;
        conn.failCode = 0;
        for (Object o : copy) {
            NetLogListener ll = (NetLogListener) o;
            if (WifiConnection.isConnected()) {
                ll.setNetOpen();
            } else {
                ll.setNetClosed();
            }
            if (code == 1) {
                ll.onStatus("WAIT RESPONSE TIMEOUT!");
            } else if (code == 2) {
                ll.onStatus("GET RESPONSE TIMEOUT!");
            }
        }
    }
}
