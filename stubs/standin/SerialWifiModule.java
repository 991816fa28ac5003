package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the WiFi module behind the robot board's microcontroller, a serial-to-WiFi module
 * with a "$$$" command mode. SerialBoard hands it every byte the program sends while the board is
 * in WiFi passthrough; its answers go back over the same line. In data mode it only looks for
 * "$$$". In command mode it answers '\r'-terminated lines: set (AOK), get mac, show rssi, ver, ls,
 * save, reboot, factory RESET, exit, and "ftp update FILE", which fetches FILE from the FTP server
 * at 127.0.0.1 (the port "set ftp remote" gave, the stored ftp user) and answers UPDATE OK or
 * FTP timeout. It contacts no other address: the "set ftp addr" value is only kept.
 * What it was set to is kept in settings (saved ones in saved) so a test can read it back.
 */
public class SerialWifiModule {
    public static final String VERSION = "WiFly Ver 2.36, 08-22-2012 on RN-171";
    public static final String MAC = "00:06:66:12:34:56";

    private final OutputStream out;
    private boolean commandMode = false;
    private int dollars = 0;
    private final StringBuilder line = new StringBuilder();

    /** Current values, "set wlan ssid X" gives "wlan ssid" = "X". */
    public final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Values stored by "save"; a reboot goes back to them. */
    public final Map<String, String> saved = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Every command line received in command mode. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** Name and content of the last file fetched by "ftp update", null before. */
    public volatile String firmwareName;
    public volatile byte[] firmware;
    public volatile int reboots = 0;

    public SerialWifiModule(OutputStream out) {
        this.out = out;
        factoryDefaults();
        saved.putAll(settings);
    }

    /** Factory values of the module that this program relies on; the ftp user is the one FirmwareFtpServer stores. */
    private void factoryDefaults() {
        settings.clear();
        settings.put("ftp remote", "21");
        settings.put("ftp dir", "public");
        settings.put("ftp user", "roving");
        settings.put("ftp pass", "FTP_PASSWORD");
        settings.put("uart raw", "9600");
    }

    public synchronized void received(int b) {
        char c = (char) (b & 0xFF);
        if (!commandMode) {
            dollars = c == '$' ? dollars + 1 : 0;
            if (dollars == 3) {
                dollars = 0;
                commandMode = true;
                line.setLength(0);
                send("CMD\r\n");
            }
            return;
        }
        if (c == '\n') {
            return;
        }
        if (c != '\r') {
            line.append(c);
            return;
        }
        String cmd = line.toString().trim();
        line.setLength(0);
        if (cmd.length() > 0) {
            commands.add(cmd);
            command(cmd);
        }
    }

    private void command(String cmd) {
        try {
            Thread.sleep(30);   // the time the module takes to take in a command
        } catch (InterruptedException e) {
            return;
        }
        String[] w = cmd.split(" +", 4);
        if (w[0].equals("set") && w.length == 4) {
            settings.put(w[1] + " " + w[2], w[3]);
            send("AOK\r\n");
        } else if (cmd.equals("ver")) {
            send(VERSION + "\r\n");
        } else if (cmd.equals("get mac")) {
            send("Mac Addr=" + MAC + "\r\n");
        } else if (cmd.equals("show rssi")) {
            send("RSSI=(-45) dBm\r\n");
        } else if (cmd.equals("ls")) {
            send("FL#  SIZ FLAGS\r\n" + (firmware == null ? "" : " 1 " + firmware.length + " 3 " + firmwareName + "\r\n"));
        } else if (cmd.equals("save")) {
            saved.clear();
            saved.putAll(settings);
            send("Storing in config\r\n");
        } else if (cmd.equals("factory RESET")) {
            factoryDefaults();
            saved.clear();
            saved.putAll(settings);
            send("Set Factory Defaults\r\n");
        } else if (cmd.equals("reboot")) {
            reboot();
        } else if (cmd.equals("exit")) {
            commandMode = false;
            send("EXIT\r\n");
        } else if (w[0].equals("ftp") && w.length == 3 && w[1].equals("update")) {
            try {
                firmware = fetch(w[2]);
                firmwareName = w[2];
                send("UPDATE OK\r\n");
            } catch (IOException e) {
                send("FTP timeout\r\n");
            }
        } else {
            send("ERR: ?-Cmd\r\n");
        }
    }

    /** A reset by the board (0x13, 0x14): back to the saved settings, in data mode. */
    public synchronized void reset() {
        settings.clear();
        settings.putAll(saved);
        commandMode = false;
        dollars = 0;
        reboots++;
    }

    private void reboot() {
        reset();
        send("*Reboot*" + VERSION + "\r\nMAC Addr=" + MAC + "\r\n*READY*\r\n");
    }

    private void send(String s) {
        try {
            synchronized (out) {
                out.write(s.getBytes("ISO-8859-1"));
                out.flush();
            }
        } catch (IOException e) {
            // the line is gone
        }
    }

    /** Passive-mode binary RETR of "ftp dir"/file from 127.0.0.1:"ftp remote". */
    private byte[] fetch(String file) throws IOException {
        Socket ctl = new Socket("127.0.0.1", Integer.parseInt(settings.get("ftp remote")));
        try {
            ctl.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(ctl.getInputStream(), "ISO-8859-1"));
            Writer cw = new OutputStreamWriter(ctl.getOutputStream(), "ISO-8859-1");
            reply(in, "220");
            ftp(cw, in, "USER " + settings.get("ftp user"), "331");
            ftp(cw, in, "PASS " + settings.get("ftp pass"), "230");
            ftp(cw, in, "TYPE I", "200");
            String p = ftp(cw, in, "PASV", "227");
            String[] n = p.substring(p.indexOf('(') + 1, p.indexOf(')')).split(",");
            Socket data = new Socket("127.0.0.1", Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim()));
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                data.setSoTimeout(5000);
                ftp(cw, in, "RETR " + settings.get("ftp dir") + "/" + file, "150");
                InputStream din = data.getInputStream();
                byte[] b = new byte[4096];
                for (int k; (k = din.read(b)) > 0;) {
                    buf.write(b, 0, k);
                }
            } finally {
                data.close();
            }
            reply(in, "226");
            ftp(cw, in, "QUIT", "221");
            return buf.toByteArray();
        } finally {
            ctl.close();
        }
    }

    private static String ftp(Writer w, BufferedReader in, String cmd, String code) throws IOException {
        w.write(cmd + "\r\n");
        w.flush();
        return reply(in, code);
    }

    /** Reads one (possibly multi-line) reply and checks its code. */
    private static String reply(BufferedReader in, String code) throws IOException {
        String s = in.readLine();
        while (s != null && s.length() > 3 && s.charAt(3) == '-') {
            String first = s;
            do {
                s = in.readLine();
            } while (s != null && !s.startsWith(first.substring(0, 3) + " "));
        }
        if (s == null || !s.startsWith(code)) {
            throw new IOException("FTP: " + s);
        }
        return s;
    }
}
