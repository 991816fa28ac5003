package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TreeMap;

/**
 * Stands in for the robot's WiFi module (a serial-to-WiFi module with a "$$$" command mode) with
 * the robot's microcontroller behind it, on a TCP port of 127.0.0.1. Data mode passes bytes to the
 * microcontroller; "$$$" enters command mode (ver, show rssi, get mac, set ..., save, exit).
 * "set sys output v 0x0080" holds (bit set) or releases (bit clear) the microcontroller's reset;
 * after a release its network bootloader sends "[WIFIBOOT]" once the module left command mode,
 * then answers [WIFIBOOT_START], 'H' (ID bytes), 0x0F (start program), ')' (memory info), 'I',
 * 'K' and the 519-byte block frames, whose data it keeps; "[E]" gives "[READY]", and
 * "start_program" starts the program (BoardProgram). Every second it sends a heartbeat datagram
 * to 127.0.0.1:55555.
 * Run: java -cp target/classes standin.WifiModule [tcpPort] (default 2000).
 */
public final class WifiModule {

	public volatile int rssi = 45;
	public volatile int boardId = 10;
	public String mac = "00:06:66:12:34:56";
	public String deviceId = "WiFly-Robot";
	public static final String VERSION = "WiFly Ver 2.36, 08-22-2012 on RN-171";
	public volatile String version = VERSION;
	/** Memory info bytes 2-3: protection offset, memEnd = 0x30000 + offset. */
	public volatile int protectionOffset = 0xE000;
	/** Test faults: replies 'M' to this many frames; skips this many "show rssi"; never gives CMD. */
	public volatile int crcErrors = 0, skipRssi = 0;
	public volatile boolean noCmd = false;
	/** Test fault: this text instead of the RSSI reply. */
	public volatile String rssiReply = null;
	/** Received block data by address (512 bytes each). */
	public final TreeMap<Integer, byte[]> blocks = new TreeMap<Integer, byte[]>();
	public volatile int framesReceived = 0;
	public volatile boolean programStarted = false;
	public volatile int resets = 0;

	private final int port;
	private ServerSocket server;
	private volatile Socket client;
	private volatile OutputStream out;
	private volatile boolean running;

	private boolean cmdMode = false;
	private int dollars = 0;
	private final StringBuilder line = new StringBuilder();
	// microcontroller: 0 reset held, 1 running bootloader waiting for [WIFIBOOT_START], 2 ACKed,
	// 3 ID sent, 4 memory info sent, 5 go sent, 6 frames, 7 READY sent, 8 program running
	private int mcu = 8;
	private boolean bannerPending = false;
	private long bannerTime = 0;
	private final StringBuilder text = new StringBuilder();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

	public WifiModule(int port) {
		this.port = port;
	}

	public void setRssi(int magnitude) {
		rssi = magnitude;
	}

	public void start() throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		running = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "WifiModule accept");
		t.setDaemon(true);
		t.start();
		Thread h = new Thread(new Runnable() {
			public void run() {
				heartbeatLoop();
			}
		}, "WifiModule heartbeat");
		h.setDaemon(true);
		h.start();
	}

	public void stop() {
		running = false;
		try {
			server.close();
		} catch (Exception e) {
		}
		try {
			if (client != null) client.close();
		} catch (Exception e) {
		}
	}

	/** The kept data from address from, len bytes (0xFF where no block came). */
	public synchronized byte[] memory(int from, int len) {
		byte[] r = new byte[len];
		for (int i = 0; i < len; i++) {
			byte[] b = blocks.get((from + i) & ~511);
			r[i] = b == null ? (byte) 0xFF : b[(from + i) & 511];
		}
		return r;
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = server.accept();
				if (client != null) client.close();
				client = s;
				out = s.getOutputStream();
				synchronized (this) {
					cmdMode = false;
					dollars = 0;
				}
				final InputStream in = s.getInputStream();
				Thread r = new Thread(new Runnable() {
					public void run() {
						readLoop(in);
					}
				}, "WifiModule read");
				r.setDaemon(true);
				r.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void readLoop(InputStream in) {
		try {
			int b;
			while ((b = in.read()) >= 0) received(b);
		} catch (IOException e) {
			// connection closed
		}
	}

	private void heartbeatLoop() {
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket(new java.net.InetSocketAddress("127.0.0.1", 0));
			while (running) {
				byte[] p = new byte[110];
				for (int i = 0; i < 6; i++) p[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
				p[6] = 6;
				p[7] = (byte) rssi;
				p[8] = (byte) (port >> 8);
				p[9] = (byte) port;
				put(p, 32, VERSION, 26);
				put(p, 60, deviceId, 32);
				ds.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), 55555));
				checkTimers();
				Thread.sleep(250);
				checkTimers();
				Thread.sleep(250);
				checkTimers();
				Thread.sleep(250);
				checkTimers();
				Thread.sleep(250);
			}
		} catch (Exception e) {
			// stopped
		} finally {
			if (ds != null) ds.close();
		}
	}

	private static void put(byte[] p, int at, String s, int max) {
		for (int i = 0; i < s.length() && i < max; i++) p[at + i] = (byte) s.charAt(i);
	}

	/** A bootloader that hears no [WIFIBOOT_START] within 3 s runs the program. */
	private synchronized void checkTimers() {
		if (mcu == 1 && !bannerPending && System.currentTimeMillis() - bannerTime > 3000) startProgram();
	}

	private synchronized void send(String s) {
		try {
			if (out != null) {
				out.write(s.getBytes("ISO-8859-1"));
				out.flush();
			}
		} catch (IOException e) {
			// connection gone
		}
	}

	private synchronized void sendBytes(int... b) {
		try {
			if (out == null) return;
			for (int x : b) out.write(x);
			out.flush();
		} catch (IOException e) {
			// connection gone
		}
	}

	private synchronized void received(int b) {
		if (cmdMode) {
			if (b == '\r') {
				command(line.toString().trim());
				line.setLength(0);
			} else if (b != '\n') {
				line.append((char) b);
			}
			return;
		}
		if (b == '$') {
			if (++dollars == 3) {
				dollars = 0;
				if (!noCmd) {
					cmdMode = true;
					line.setLength(0);
					send("CMD\r\n");
				}
			}
			return;
		}
		for (; dollars > 0; dollars--) mcu('$');
		mcu(b);
	}

	private void command(String c) {
		if (c.length() == 0) return;
		if (c.equals("ver")) {
			send(version + "\r\n");
		} else if (c.equals("show rssi")) {
			if (skipRssi > 0) skipRssi--;
			else send(rssiReply != null ? rssiReply : "RSSI=(-" + rssi + ") dBm\r\n");
		} else if (c.equals("get mac")) {
			send("Mac Addr=" + mac + "\r\n");
		} else if (c.startsWith("set sys output ")) {
			String[] a = c.substring(15).trim().split("\\s+");
			int v = Integer.decode(a[0]), m = a.length > 1 ? Integer.decode(a[1]) : 0xFFFF;
			if ((m & 0x80) != 0) {
				if ((v & 0x80) != 0) {
					mcu = 0;
					resets++;
				} else if (mcu == 0) {
					bannerPending = true;
				}
			}
			send("AOK\r\n");
		} else if (c.startsWith("set ")) {
			send("AOK\r\n");
		} else if (c.equals("save")) {
			send("Storing in config\r\n");
		} else if (c.equals("exit") || c.equals("reboot")) {
			cmdMode = false;
			send(c.equals("exit") ? "EXIT\r\n" : "*Reboot*\r\n");
			if (bannerPending) {
				mcu = 1;
				text.setLength(0);
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						send("[WIFIBOOT]\n");
						synchronized (WifiModule.this) {
							bannerPending = false;
							bannerTime = System.currentTimeMillis();
						}
					}
				}).start();
			}
		} else {
			send("ERR: ?-Cmd\r\n");
		}
	}

	/** A byte for the microcontroller. */
	private void mcu(int b) {
		switch (mcu) {
		case 0:
			return;
		case 1:
			text.append((char) b);
			if (text.indexOf("[WIFIBOOT_START]") >= 0) {
				mcu = 2;
				send("[ACK]\n");
			}
			return;
		case 2:
			if (b == 'H') {
				mcu = 3;
				sendBytes('W', 'B', 'L', '1', boardId, 2, 1, 3, 0);
			}
			return;
		case 3:
			if (b == 0x0F) {
				startProgram();
			} else if (b == ')') {
				mcu = 4;
				sendBytes(0, 0, protectionOffset >> 8 & 255, protectionOffset & 255, 0, 0);
			}
			return;
		case 4:
			if (b == 'I') {
				mcu = 5;
				send("g");
			}
			return;
		case 5:
			if (b == 'K') {
				mcu = 6;
				frame.reset();
				text.setLength(0);
				send("[");
			}
			return;
		case 6:
			if (frame.size() == 0 && b != 0xAA) {
				// between frames: "[P]\n" before a frame, "[E]\n" twice at the end
				text.append((char) b);
				if (text.indexOf("[E]") >= 0) {
					mcu = 7;
					text.setLength(0);
					send("[READY]\n");
				}
				return;
			}
			frame.write(b);
			if (frame.size() == 519) block(frame.toByteArray());
			return;
		case 7:
			text.append((char) b);
			if (text.indexOf("start_program") >= 0) startProgram();
			return;
		default:
			BoardProgram.received(b, out);
		}
	}

	private void block(byte[] f) {
		frame.reset();
		text.setLength(0);
		framesReceived++;
		int crc = 0xFFFF;
		for (int i = 0; i < 516; i++) crc = crcStep(crc, f[i] & 255);
		boolean ok = (f[518] & 255) == 0xAA && (crc & 255) == (f[516] & 255) && (crc >> 8) == (f[517] & 255);
		if (!ok || crcErrors > 0) {
			if (ok) crcErrors--;
			send("M[");
			return;
		}
		int addr = ((f[2] & 255) << 16) | ((f[3] & 255) << 8);
		byte[] data = new byte[512];
		System.arraycopy(f, 4, data, 0, 512);
		blocks.put(addr, data);
		send("B][");
	}

	/** CRC-16 as avr-libc's _crc_ccitt_update (reflected 0x8408, start 0xFFFF). */
	static int crcStep(int crc, int data) {
		data ^= crc & 255;
		data = (data ^ (data << 4)) & 255;
		return (((data << 8) | (crc >> 8)) ^ (data >> 4) ^ (data << 3)) & 0xFFFF;
	}

	private void startProgram() {
		mcu = 8;
		programStarted = true;
		BoardProgram.started(out);
	}

	public static void main(String[] args) throws Exception {
		WifiModule m = new WifiModule(args.length > 0 ? Integer.parseInt(args[0]) : 2000);
		if (args.length > 1) m.boardId = Integer.parseInt(args[1]);
		m.start();
		System.out.println("WiFi module stand-in on 127.0.0.1:" + m.port + ", board id " + m.boardId
				+ ", heartbeat to 127.0.0.1:55555");
		while (true) Thread.sleep(60000);
	}
}
