package standin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TreeMap;

/**
 * Stands in for a robot board with its serial bootloader, on one end of a pseudo-terminal pair
 * (socat). It answers the loader's bootloader protocol: header, 'H' and the 9 ID bytes, battery
 * voltage (0x95/0x96), high-speed switch (0x35 'F', 0xAA..0x99 'V'), 'I' 'g' 'K', page frames
 * checked by their CRC-16 ('B' ']' '[' or 'M' '['), reset byte 0x00, LED (147/145), autostart
 * (174/173), store (0x20), boot settings (0x29, 0x18, '_', 0x28) and the start command 0x0F,
 * which runs BoardProgram on the line. 0x13/0x14 reset the WiFi module; 0x12/0x14 switch to WiFi passthrough: from then on every
 * byte goes to a SerialWifiModule. The pages written are kept (flash()) and, with -dump=FILE,
 * written to FILE as a binary image from address 0.
 *
 * A pseudo-terminal carries no RTS, so the board cannot see the loader's reset pulse. Instead it
 * behaves as just reset whenever it waits in its bootloader: it sends its header every 400 ms of
 * line silence. A session falls back to that after 1 s of host silence, a running program (or
 * passthrough) after programIdleMillis of host silence.
 *
 * Usage: java -cp ... standin.SerialBoard PTY [-id=N] [-wifi] [-dump=FILE]
 */
public class SerialBoard {
    private static final int IDLE = 0, CMD = 1, SPEED = 2, GO = 3, FRAME = 4, PROTECT = 5, BAUD = 6,
            SETTINGS = 7, PROGRAM = 8, PASSTHROUGH = 9;

    private final String ptyPath;
    private InputStream in;
    private OutputStream out;
    private volatile boolean running;
    private Thread reader, ticker;
    private int state = IDLE;
    private long lastHostByte = 0, lastLineByte = 0;
    private final byte[] frame = new byte[263];
    private int frameIndex, count;
    private final TreeMap<Integer, byte[]> pages = new TreeMap<Integer, byte[]>();

    /** Board id byte (key of boards.cfg), firmware version, revision, battery ADC value. */
    public volatile int id = 1, fwMajor = 1, fwMinor = 4, revision = 2, voltage = 800;
    /** true: header [WIFIBOOT] (boards with WiFi module) instead of the normal one */
    public volatile boolean wifiHeader = false;
    /** Tests: answer the next so many frames with 'M' (CRC error) whatever their CRC. */
    public volatile int failCrc = 0;
    /** Tests: a board that answers nothing. */
    public volatile boolean silent = false;
    /** Host silence after which a running program falls back to the bootloader. */
    public volatile long programIdleMillis = 2000;
    /** Last LED and autostart setting received (true = on), null before. */
    public volatile Boolean leds, autostart;
    public volatile int crcErrors = 0, resets = 0, programStarts = 0;
    /** Boot settings table (30 bytes) as read by 0x18 and written after '_'. */
    public final byte[] bootSettings = new byte[30];
    public volatile String dumpFile;
    public SerialWifiModule wifiModule;
    /** Baud code for the WiFi module UART last given after 0x15, -1 before. */
    public volatile int wifiBaudCode = -1;

    public SerialBoard(String ptyPath) {
        this.ptyPath = ptyPath;
        bootSettings[0] = 0x2a;
        bootSettings[1] = (byte) 0xff;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: standin.SerialBoard PTY [-id=N] [-wifi] [-dump=FILE]");
            return;
        }
        SerialBoard board = new SerialBoard(args[0]);
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("-id=")) {
                board.id = Integer.decode(args[i].substring(4));
            } else if (args[i].equals("-wifi")) {
                board.wifiHeader = true;
            } else if (args[i].startsWith("-dump=")) {
                board.dumpFile = args[i].substring(6);
            }
        }
        board.start();
        System.out.println("Stand-in board (id " + board.id + ") on " + args[0]);
        board.reader.join();
    }

    public synchronized void start() throws IOException {
        in = new FileInputStream(ptyPath);
        out = new FileOutputStream(ptyPath);
        wifiModule = new SerialWifiModule(out);
        running = true;
        lastHostByte = lastLineByte = System.currentTimeMillis();
        reader = new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        }, "SerialBoard-reader");
        ticker = new Thread(new Runnable() {
            public void run() {
                tickLoop();
            }
        }, "SerialBoard-ticker");
        reader.setDaemon(true);
        ticker.setDaemon(true);
        reader.start();
        ticker.start();
    }

    public void stop() {
        running = false;
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** A copy of the flash from address start, len bytes; unwritten bytes read 0xFF. */
    public synchronized byte[] flash(int start, int len) {
        byte[] image = new byte[len];
        for (int i = 0; i < len; i++) {
            byte[] page = pages.get((start + i) & ~0xFF);
            image[i] = page == null ? (byte) 0xFF : page[(start + i) & 0xFF];
        }
        return image;
    }

    /** Addresses of the pages written so far. */
    public synchronized java.util.Set<Integer> pageAddresses() {
        return new java.util.TreeSet<Integer>(pages.keySet());
    }

    /** Back into the bootloader, as after a reset. */
    public synchronized void reset() {
        resets++;
        state = IDLE;
    }

    public synchronized boolean isProgramRunning() {
        return state == PROGRAM;
    }

    private void readLoop() {
        try {
            int b;
            while (running && (b = in.read()) >= 0) {
                received(b);
            }
        } catch (IOException e) {
            // line closed
        }
    }

    private void tickLoop() {
        while (running) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (state == PROGRAM || state == PASSTHROUGH) {
                    if (now - lastHostByte > programIdleMillis) {
                        state = IDLE;
                    }
                } else if (state != IDLE && now - lastHostByte > 1000) {
                    state = IDLE;
                }
                if (state == IDLE && !silent && now - lastLineByte >= 400) {
                    send(wifiHeader ? "[WIFIBOOT]\n" : "[RP6BOOT]\n");
                }
            }
        }
    }

    private synchronized void received(int b) {
        lastHostByte = lastLineByte = System.currentTimeMillis();
        if (silent) {
            return;
        }
        switch (state) {
            case PROGRAM:
                BoardProgram.received(b, out);
                return;
            case PASSTHROUGH:
                wifiModule.received(b);
                return;
            case SPEED:
                if (b == 0x99) {
                    send('V');
                    state = CMD;
                }
                return;
            case GO:
                if (b == 0x4B) {
                    state = FRAME;
                    frameIndex = 0;
                    send('[');
                }
                return;
            case FRAME:
                frameByte(b);
                return;
            case PROTECT:
                if (++count >= 2) {
                    state = CMD;
                }
                return;
            case BAUD:
                // 0x15 is followed by a kill byte and the baud code
                if (++count >= 2) {
                    wifiBaudCode = b;
                    state = CMD;
                }
                return;
            case SETTINGS:
                bootSettings[count++] = (byte) b;
                if (count >= 30) {
                    state = CMD;
                }
                return;
            case IDLE:
                if (b == 0x48) {
                    sendId();
                    state = CMD;
                }
                return;
            default:
                command(b);
        }
    }

    private void command(int b) {
        switch (b) {
            case 0x48:
                sendId();
                break;
            case 0x95:
            case 0x96:
                send(voltage & 0xFF);
                send((voltage >> 8) & 0xFF);
                break;
            case 0x35:
                send('F');
                state = SPEED;
                break;
            case 0x49:
                send('g');
                state = GO;
                break;
            case 0x29:
                // boot mode, multipoint, protection offset 0xF000, start vector 0
                for (int v : new int[] {0, 0, 0xF0, 0x00, 0, 0, 0}) {
                    send(v);
                }
                break;
            case 0x28:
                send('V');
                state = PROTECT;
                count = 0;
                break;
            case 0x18:
                for (byte s : bootSettings) {
                    send(s & 0xFF);
                }
                send(0);
                break;
            case '_':
                state = SETTINGS;
                count = 0;
                break;
            case 0x15:
                state = BAUD;
                count = 0;
                break;
            case 147:
            case 145:
                leds = b == 147;
                break;
            case 174:
            case 173:
                autostart = b == 174;
                break;
            case 0x13:
            case 0x14:
                wifiModule.reset();
                state = b == 0x14 ? PASSTHROUGH : state;
                break;
            case 0x12:
                state = PASSTHROUGH;
                break;
            case 0x0F:
                state = PROGRAM;
                programStarts++;
                BoardProgram.started(out);
                break;
            case 0x00:
                reset();
                break;
            default:
                // 0x20 (store) needs no answer
        }
    }

    private void frameByte(int b) {
        if (frameIndex == 0 && b != 0xAA) {
            if (b == 0x00) {
                reset();
            }
            return;
        }
        frame[frameIndex++] = (byte) b;
        if (frameIndex < frame.length) {
            return;
        }
        frameIndex = 0;
        char crc = 0xFFFF;
        for (int i = 0; i < 260; i++) {
            crc = crc16Step(crc, frame[i] & 0xFF);
        }
        int sent = (frame[260] & 0xFF) | ((frame[261] & 0xFF) << 8);
        if (failCrc > 0 || sent != crc) {
            if (failCrc > 0) {
                failCrc--;
            }
            crcErrors++;
            send('M');
            send('[');
            return;
        }
        int address = ((frame[2] & 0xFF) << 16) | ((frame[3] & 0xFF) << 8);
        byte[] page = new byte[256];
        System.arraycopy(frame, 4, page, 0, 256);
        pages.put(address, page);
        dump();
        send('B');
        send(']');
        send('[');
    }

    /** CRC-16 step of the frames: reflected polynomial 0x8408, start 0xFFFF, no final xor. */
    static char crc16Step(char crc, int b) {
        crc ^= b & 0xFF;
        for (int i = 0; i < 8; i++) {
            crc = (char) ((crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1);
        }
        return crc;
    }

    private void sendId() {
        for (int v : new int[] {'B', 'R', 'D', ':', id, fwMajor, fwMinor, revision, 0}) {
            send(v);
        }
    }

    private void dump() {
        if (dumpFile == null || pages.isEmpty()) {
            return;
        }
        try {
            FileOutputStream f = new FileOutputStream(dumpFile);
            f.write(flash(0, pages.lastKey() + 256));
            f.close();
        } catch (IOException e) {
            System.out.println("dump failed: " + e);
        }
    }

    private void send(String s) {
        for (int i = 0; i < s.length(); i++) {
            send(s.charAt(i));
        }
    }

    private void send(int b) {
        try {
            out.write(b);
            out.flush();
            lastLineByte = System.currentTimeMillis();
        } catch (IOException e) {
            running = false;
        }
    }
}
