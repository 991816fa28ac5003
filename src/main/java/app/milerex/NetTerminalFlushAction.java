package app.milerex;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Timer action of a WifiConnection: moves the text received since the last tick to the network
 * terminal.
 */
final class NetTerminalFlushAction implements ActionListener {
    private WifiConnection conn;

    NetTerminalFlushAction(WifiConnection conn) {
        this.conn = conn;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        String s;
        synchronized (conn.received) {
            s = conn.received.toString();
            conn.received.setLength(0);
        }
        if (s.length() > 0 && App.netTerminalPanel != null) {
            App.netTerminalPanel.printToConsole(s, Color.lightGray);
        }
    }
}
