/*
 * Tests console mode from start to finish. Each run launches Init.main with -c in a child JVM,
 * then checks the exit status, the printed text and the flash contents of the SerialBoard. A socat
 * pair links a port name to the board's end of the line. The config and log directories point into
 * one temp directory that holds a copy of boards.cfg. Tests that write rp6loader.cfg delete it in
 * finally, so later runs start without that file.
 */
package app.milerex;

import static app.milerex.StartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SerialBoard;

/**
 * Console mode (-c) as a user starts it: the program runs as a child JVM through Init.main, so
 * its System.exit and stdout are seen as a shell sees them; the stand-in board runs here on the
 * other end of a socat pseudo-terminal pair.
 */
public class CommandLineTest {
    static File dir, cfg;
    static String port;
    static Process socat;
    static SerialBoard board;
    /**
     * The bytes come from Random seeded with 3, so every run uploads the same 700-byte image.
     */
    static byte[] program = new byte[700];
    static File hex;
    String out;

    @BeforeClass
    public static void startBoard() throws Exception {
        dir = Files.createTempDirectory("cli").toFile();
        port = dir + "/ttyCL" + new Random().nextInt(10000);
        String far = dir + "/ttyBoard";
        // The child JVM opens port, and the SerialBoard listens on the far end of the pair.
        socat = TestPorts.socat(port, far);
        cfg = new File(dir, "config");
        cfg.mkdirs();
        // The child reads boards.cfg from -configdir, so the project's file is copied there.
        Files.copy(new File("config/boards.cfg").toPath(), new File(cfg, "boards.cfg").toPath());
        board = new SerialBoard(far);
        board.start();
        new Random(3).nextBytes(program);
        hex = TestHex.write(new File(dir, "prog.hex"), 0, program);
    }

    @AfterClass
    public static void stop() {
        board.stop();
        socat.destroy();
    }

    @Before
    public void idleBoard() {
        board.reset();
    }

    /** Runs the program with these switches, keeps its stdout and returns its exit status. */
    int run(String... switches) throws Exception {
        // Uses the same java binary and class path as this JVM. The RXTX property
        // gnu.io.rxtx.SerialPorts names the pty, so RXTX lists it as a serial port.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dgnu.io.rxtx.SerialPorts=" + port, "-cp", System.getProperty("java.class.path"),
                "de.melrotec.rp6loader.Init", "-c", "-configdir=" + cfg, "-logdir=" + dir));
        cmd.addAll(Arrays.asList(switches));
        // Merges stderr into stdout, so ERROR lines are captured whichever stream prints them.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        // Reads until end of stream before waitFor, so the child cannot block on a full pipe.
        for (int b; (b = in.read()) >= 0;) text.write(b);
        // ISO-8859-1 maps each byte to exactly one char, so any output decodes without error.
        out = text.toString("ISO-8859-1");
        System.out.print(out);   // in the test log, for a failed run
        return p.waitFor();
    }

    @Test
    public void uploadWritesTheFile() throws Exception {
        assertEquals(0, run("-port=" + port, "-upload=" + hex));
        assertArrayEquals(program, board.flash(0, program.length));
        assertTrue(out, out.contains("upload: OK"));
    }

    @Test
    public void uploadAndStartRunsTheProgram() throws Exception {
        int starts = board.programStarts;
        assertEquals(0, run("-port=" + port, "-upload=" + hex, "-start"));
        assertArrayEquals(program, board.flash(0, program.length));
        // Polls because the board may only see the start after the child has already exited.
        waitFor(() -> board.programStarts == starts + 1);   // the last byte may still be on the line
    }

    @Test
    public void eraseClearsTheMemory() throws Exception {
        assertEquals(0, run("-port=" + port, "-erase"));
        // 0x7000 is 28672 bytes, and all of them must read 0xFF after the erase.
        byte[] empty = new byte[0x7000];
        Arrays.fill(empty, (byte) 0xFF);
        assertArrayEquals(empty, board.flash(0, 0x7000));
    }

    @Test
    public void connectPrintsTheBoard() throws Exception {
        assertEquals(0, run("-port=" + port, "-connect"));
        assertTrue(out, out.contains("Battery Voltage: 7.91V") && out.contains("connect: OK"));
    }

    @Test
    public void resetAndSavedDefaultPort() throws Exception {
        // No -port switch is given here, so the port must come from this saved default key.
        Files.write(new File(cfg, "rp6loader.cfg").toPath(), ("BootLoader.defaultPort.linux=" + port + "\n").getBytes("ISO-8859-1"));
        try {
            assertEquals(0, run("-reset"));
            assertTrue(out, out.contains("Port " + port + " open"));
        } finally {
            new File(cfg, "rp6loader.cfg").delete();
        }
    }

    @Test
    public void driverSettingJavaCommUploadsAndJd2xxFallsBackToRxtx() throws Exception {
        File conf = new File(cfg, "rp6loader.cfg");
        try {
            byte[] other = new byte[300];
            new Random(9).nextBytes(other);
            Files.write(conf.toPath(), "BootLoader.useNativeLib.linux=JAVACOMM\n".getBytes("ISO-8859-1"));
            assertEquals(0, run("-port=" + port, "-upload=" + TestHex.write(new File(dir, "other.hex"), 0, other)));
            assertArrayEquals(other, board.flash(0, other.length));
            board.reset();
            // Even with JD2XX configured, the connect must still succeed over this pty.
            Files.write(conf.toPath(), "BootLoader.useNativeLib.linux=JD2XX\n".getBytes("ISO-8859-1"));
            assertEquals(0, run("-port=" + port, "-connect"));
            assertTrue(out, out.contains("(43)") && out.contains("connect: OK"));
        } finally {
            conf.delete();
        }
    }

    @Test
    public void failuresEndWithALineAndNonZeroStatus() throws Exception {
        // Each failure has its own status: 2 for a bad switch, 3 for a missing or invalid hex
        // file, 4 for a port that won't open, and 1 for a failed connect.
        assertEquals(2, run("-port=" + port, "-bogus"));
        assertTrue(out, out.contains("ERROR: unknown switch: -bogus"));
        assertEquals(3, run("-port=" + port, "-upload=" + dir + "/missing.hex"));
        assertTrue(out, out.contains("ERROR: hex file not found"));
        File bad = new File(dir, "bad.hex");
        Files.write(bad.toPath(), "no hex records\n".getBytes("ISO-8859-1"));
        assertEquals(3, run("-port=" + port, "-upload=" + bad));
        assertTrue(out, out.contains("ERROR: not a valid hex file"));
        assertEquals(4, run("-port=" + dir + "/ttyNone", "-connect"));
        assertTrue(out, out.contains("ERROR: could not open port"));
        // An unexpected board id makes connect fail with status 1. The finally block restores id 1
        // for the tests that follow.
        board.id = 99;
        try {
            assertEquals(1, run("-port=" + port, "-connect"));
            assertFalse(out, out.contains("connect: OK"));
        } finally {
            board.id = 1;
        }
    }
}
