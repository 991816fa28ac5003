/*
 * Opens a UDP socket on the heartbeat port when the window is shown, and a background thread
 * receives packets from it. Each packet of at least 92 bytes is parsed into a row that is added on
 * the event thread, replacing a row with the same address and port. Hiding the window closes the
 * socket, which ends the receive thread. The Add button builds an address:port entry from the
 * selected row and hands it to the network file list panel.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * "Discover WIFI Devices": listens for the UDP heartbeat the WiFi modules send to port 55555
 * while the window is shown, lists each module heard and adds the chosen one to the network
 * loader's connection list.
 */
public class DeviceDiscoveryFrame extends JFrame implements ActionListener, Runnable {

    public static final int HEARTBEAT_PORT = 55555;

    /**
     * Rows hold device ID, address, port as Integer, RSSI text and version; addDevice and
     * actionPerformed read columns by index, so this order must stay.
     */
    DefaultTableModel model = new DefaultTableModel(
            new Object[] { "Device ID", "Address", "Port", "RSSI", "Version" }, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    JTable table = new JTable(model);
    private DatagramSocket socket;

    /**
     * Built at start-up before the main window exists, so nothing here touches App.mainFrame.
     */
    public DeviceDiscoveryFrame() {
        super("Discover WIFI Devices");
        if (App.appIcon != null) setIconImage(App.appIcon);
        JButton addButton = new JButton("Add to connection list");
        addButton.setActionCommand("ADD_DEVICE");
        addButton.addActionListener(this);
        JButton closeButton = new JButton("Close");
        closeButton.setActionCommand("CLOSE");
        closeButton.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(addButton);
        buttons.add(closeButton);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(560, 260);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    /**
     * Listening runs only while the window is shown.
     */
    @Override
    public void setVisible(boolean visible) {
        // A socket is only opened when none is open, so showing an already shown window starts no
        // second listener thread.
        if (visible && socket == null) {
            try {
                socket = new DatagramSocket(HEARTBEAT_PORT);
                new Thread(this, "Heartbeat listener").start();
            } catch (Exception e) {
                // On failure the socket stays null and the window is still shown; showing it again
                // tries the port again.
                App.showError("UDP port " + HEARTBEAT_PORT + " could not be opened!\n" + e.getMessage(),
                        App.messages.getString("error.msgTitle"), 301);
            }
        } else if (!visible && socket != null) {
            // Closing the socket makes the blocked receive throw, and the loop then ends because
            // its socket is closed.
            socket.close();
            socket = null;
        }
        super.setVisible(visible);
    }

    @Override
    public void run() {
        // The thread keeps its own reference, since hiding sets the field to null; a later show
        // creates a new socket and a new thread.
        DatagramSocket s = socket;
        // One buffer is reused for every packet; parseHeartbeat copies what it needs into Strings
        // and an Integer before the next receive overwrites it. Datagrams longer than 256 bytes
        // are cut to 256.
        byte[] buf = new byte[256];
        while (s != null && !s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                final Object[] row = parseHeartbeat(p.getData(), p.getLength(), p.getAddress().getHostAddress());
                if (row != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            addDevice(row);
                        }
                    });
                }
            } catch (Exception e) {
                // An exception after the socket was closed is the normal end of listening and is
                // not logged.
                if (!s.isClosed()) App.statusLog.warn(e, "Discover WIFI Devices: receive failed");
            }
        }
    }

    /**
     * A heartbeat holds at 7 the RSSI, at 8-9 the module's TCP port, at 32-57 the version text and
     * at 60-91 the device ID; the sender's address is the module's. Shorter packets are ignored.
     */
    static Object[] parseHeartbeat(byte[] b, int len, String address) {
        if (len < 92) return null;
        // Big-endian port: bytes 0x1F and 0x90 give 8080.
        int port = ((b[8] & 255) << 8) | (b[9] & 255);
        // The RSSI byte is read unsigned and shown negated, so 60 becomes "-60 dBm".
        return new Object[] { text(b, 60, 92), address, Integer.valueOf(port), "-" + (b[7] & 255) + " dBm",
                text(b, 32, 58) };
    }

    private static String text(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes the char with the same code 0-255; reading stops at the range end or
        // the first zero byte, then spaces are trimmed.
        for (int i = from; i < to && b[i] != 0; i++) sb.append((char) (b[i] & 255));
        return sb.toString().trim();
    }

    /**
     * A device already listed (same address and port) gets its row updated.
     */
    void addDevice(Object[] row) {
        for (int i = 0; i < model.getRowCount(); i++) {
            // A row matches by equal address String and equal port Integer; the other columns are
            // then overwritten.
            if (row[1].equals(model.getValueAt(i, 1)) && row[2].equals(model.getValueAt(i, 2))) {
                for (int c = 0; c < row.length; c++) model.setValueAt(row[c], i, c);
                return;
            }
        }
        model.addRow(row);
        // The first row is selected only when nothing is selected yet, so Add works without a
        // click.
        if (table.getSelectedRow() < 0) table.setRowSelectionInterval(0, 0);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("ADD_DEVICE")) {
            int row = table.getSelectedRow();
            if (row < 0) return;
            // Entry text is the address, a colon and the port, the form the connection list uses.
            String entry = model.getValueAt(row, 1) + ":" + model.getValueAt(row, 2);
            Vector names = App.netFileListPanel.getConnectionNames();
            // An entry that is already in the list is not added again but is still selected.
            if (!names.contains(entry)) App.netFileListPanel.addConnectionEntry(entry);
            App.netFileListPanel.selectConnection(entry);
            App.statusLog.info("Discovered device added: " + model.getValueAt(row, 0) + " " + entry);
        } else if (e.getActionCommand().equals("CLOSE")) {
            setVisible(false);
        }
    }
}
