package app.milerex;

import static app.milerex.StartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.melrotec.rp6loader.Init;
import standin.SerialBoard;

/**
 * The serial loader's jobs as the Loader tab and the File menu run them (FileListPanel with the
 * real command strings) over RxtxDriver and a socat pseudo-terminal to the stand-in board.
 */
public class SerialLoaderTest {
    static File dir;
    static String port;
    static Process socat;
    static SerialBoard board;
    static FileListPanel panel;
    static byte[] program;
    static File hex;

    @BeforeClass
    public static void startBoardAndProgram() throws Exception {
        dir = Files.createTempDirectory("serial").toFile();
        // A random number in the name gives each run its own device path.
        port = dir + "/ttySL" + new Random().nextInt(10000);   // RXTX locks by the (short) base name
        String far = dir + "/ttyBoard";
        // The process is kept so that stop can destroy it.
        socat = TestPorts.socat(port, far);
        TestPorts.startProgram(dir);
        // Polls for up to 400 × 50 ms = 20 s; if the frame or panel never appears, panel stays
        // null and the tests fail.
        for (int i = 0; i < 400 && (App.mainFrame == null || App.fileListPanel == null); i++) Thread.sleep(50);
        panel = App.fileListPanel;
        board = new SerialBoard(far);
        board.start();
        program = new byte[513];   // 2 pages and 1 byte: the last byte alone in the last frame
        // The fixed seed gives the same program bytes on each run.
        new Random(7).nextBytes(program);
        hex = writeHex("prog.hex", 0, program);
    }

    @AfterClass
    public static void stop() {
        // The driver is closed only when it is open; errorPaths may leave it closed.
        if (App.serialDriver.isOpen()) App.serialDriver.close();
        board.stop();
        socat.destroy();
    }

    @Before
    public void idleBoard() throws Exception {
        // Board defaults are restored because tests change the id, silence, CRC failures and
        // voltage.
        board.id = 1;
        board.silent = false;
        board.failCrc = 0;
        board.voltage = 800;
        board.reset();
        App.lastErrorCode = 0;
        for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) w.dispose();   // error dialogs
        App.mainFrame.showPanel(panel);
        // The port is set again each time because errorPaths selects a path that does not exist.
        panel.getPortCombo().setSelectedItem(port);
        select(hex);
    }

    static File writeHex(String name, int start, byte[] data) throws Exception {
        return TestHex.write(new File(dir, name), start, data);
    }

    /** One category holding just this file, selected, as the user leaves the list. */
    static void select(File f) {
        // All five parallel structures are reset to a single "test" category holding just f:
        // names, file lists, name lists, indices and combo items.
        Vector files = new Vector(Arrays.asList(f)), names = new Vector(Arrays.asList(f.getName()));
        panel.getCategoryNames().clear();
        panel.getCategoryNames().add("test");
        panel.getHexFileLists().clear();
        panel.getHexFileLists().add(files);
        panel.getHexNameLists().clear();
        panel.getHexNameLists().add(names);
        panel.getCategoryIndices().clear();
        panel.getCategoryIndices().add(0);
        panel.getCategoryCombo().removeAllItems();
        panel.getCategoryCombo().addItem("test");
        panel.getHexList().setListData(names);
        panel.getHexList().setSelectedIndex(0);
    }

    /** Runs a command as the menu does and waits until the job has ended. */
    static void run(String command) throws Exception {
        // The command runs on the calling test thread, not on the event thread.
        panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, command));
        // 300 ms lets the job mark itself busy. The poll waits up to 300 × 50 ms = 15 s, and a
        // final 300 ms lets status and dialogs settle. A job still busy after that is not waited
        // for.
        Thread.sleep(300);
        for (int i = 0; i < 300 && panel.getState().busy; i++) Thread.sleep(50);
        Thread.sleep(300);
    }

    @Test
    public void portListOpenAndClose() throws Exception {
        run("CLOSE");
        assertFalse(App.serialDriver.isOpen());
        run("REFRESH");
        // REFRESH must list the pseudo-terminal path among the ports.
        assertTrue(((javax.swing.DefaultComboBoxModel) panel.getPortCombo().getModel()).getIndexOf(port) >= 0);
        run("OPEN");
        assertTrue(App.serialDriver.isOpen());
        // OPEN stores the opened port as the default port.
        assertEquals(port, App.defaultPort);
    }

    @Test
    public void connectShowsBoardFirmwareAndVoltage() throws Exception {
        run("CONNECT");
        String status = panel.getStatusText();
        // Voltage 800, set in idleBoard, must be shown as 7.91 V.
        assertTrue(status, status.contains("FW Version: 1.4") && status.contains("Battery Voltage: 7.91V"));
        assertEquals(0, App.lastErrorCode);
    }

    @Test
    public void uploadWritesExactlyTheFileBytes() throws Exception {
        run("UPLOAD");
        assertArrayEquals(program, board.flash(0, program.length));
        assertTrue(panel.getStatusText(), panel.getStatusText().contains("Size: 513 bytes"));
        // A plain upload must leave the program stopped.
        assertFalse(board.isProgramRunning());
    }

    @Test
    public void lowBatteryUploadGoesOnWhenTheUserContinues() throws Exception {
        board.voltage = 500;   // under the board's 5.5 V warning
        // The answering thread is started before the command so it is already polling when the
        // warning dialog shows.
        answer(null);          // continue anyway
        run("UPLOAD");
        assertArrayEquals(program, board.flash(0, program.length));
        assertEquals(0, App.lastErrorCode);
    }

    @Test
    public void linearAddressRecordsAreNoProgramData() throws Exception {
        File f = writeHex("linear.hex", 0, program);
        String records = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
        // An extended linear address record with upper address 0 is put in front, and a start
        // address record before the end record; the flash must hold the program alone.
        Files.write(f.toPath(), (":020000040000FA\n" + records.replace(":00000001FF", ":0400000500000100F6\n:00000001FF"))
                .getBytes("ISO-8859-1"));   // upper address 0, start address 0x100
        select(f);
        run("UPLOAD");
        assertArrayEquals(program, board.flash(0, program.length));
        // Upper address 1 moves the data to 0x10000, so the end is 0x10000 + 513 = 0x10201.
        Files.write(f.toPath(), (":020000040001F9\n" + records + "\n").getBytes("ISO-8859-1"));   // ends on a blank line
        HexFileLoader loader = new HexFileLoader();
        loader.load(f.getPath());
        assertEquals(0x10000, loader.hexFile.startAddress);
        assertEquals(0x10000 + program.length, loader.hexFile.endAddress);
    }

    @Test
    public void uploadStartRunsTheProgramAfterTheUpload() throws Exception {
        int starts = board.programStarts;
        run("UPLOAD_START");
        // Polls up to 60 × 50 ms = 3 s for the start count to change.
        for (int i = 0; i < 60 && board.programStarts == starts; i++) Thread.sleep(50);
        assertArrayEquals(program, board.flash(0, program.length));
        assertEquals(starts + 1, board.programStarts);
    }

    @Test
    public void startRunsTheProgram() throws Exception {
        int starts = board.programStarts;
        run("START");
        waitFor(() -> board.programStarts == starts + 1);
        assertTrue(board.isProgramRunning());
    }

    @Test
    public void eraseFillsTheBoardMemoryWith0xFF() throws Exception {
        // Uploading first means the erase has data to overwrite.
        run("UPLOAD");
        run("ERASE");
        byte[] empty = new byte[0x7000];
        Arrays.fill(empty, (byte) 0xFF);
        assertArrayEquals(empty, board.flash(0, 0x7000));
        // 0x7000 bytes in 0x70 pages gives 0x100 bytes per page.
        assertEquals(0x70, board.pageAddresses().size());
    }

    @Test
    public void ledAndAutostartBytesReachTheBoard() throws Exception {
        run("ENABLE_LEDS");
        waitFor(() -> Boolean.TRUE.equals(board.leds));
        board.leds = null;
        run("CONNECT");   // a later job does not send the option again
        // The option byte must not be sent again.
        assertEquals(null, board.leds);
        run("DISABLE_AUTOSTART");
        waitFor(() -> Boolean.FALSE.equals(board.autostart));
        board.id = 2;   // board without voltage read: the option pass must still send its byte
        run("DISABLE_LEDS");
        waitFor(() -> Boolean.FALSE.equals(board.leds));
        assertEquals(0, App.lastErrorCode);
    }

    @Test
    public void uploadToABoardWithoutBranchOfItsOwn() throws Exception {
        board.id = 20;
        run("UPLOAD");
        assertArrayEquals(program, board.flash(0, program.length));
    }

    @Test
    public void crcErrorResendsTheSamePage() throws Exception {
        board.failCrc = 2;
        run("UPLOAD");
        // failCrc reaching 0 shows that both forced CRC failures were used up before the upload
        // went through.
        assertEquals(0, board.failCrc);
        assertArrayEquals(program, board.flash(0, program.length));
        assertEquals(0, App.lastErrorCode);
    }

    @Test
    public void tooManyCrcErrorsAbort() throws Exception {
        board.failCrc = 100;
        run("UPLOAD");
        assertEquals(22, App.lastErrorCode);
    }

    @Test
    public void errorPaths() throws Exception {
        board.id = 99;   // not in boards.cfg
        run("CONNECT");
        // An unknown board id must give error 2.
        assertEquals(2, App.lastErrorCode);

        board.id = 1;
        // 0x6F00 + 512 = 0x7100.
        select(writeHex("high.hex", 0x6F00, new byte[512]));   // ends past the board's memEnd 0x7000
        run("UPLOAD");
        assertEquals(6, App.lastErrorCode);

        File bad = new File(dir, "bad.hex");
        Files.write(bad.toPath(), ":10zz0000\n".getBytes("ISO-8859-1"));
        select(bad);
        run("UPLOAD");
        assertEquals(14, App.lastErrorCode);

        board.silent = true;
        run("CONNECT");
        // A board that never answers must give error 1.
        assertEquals(1, App.lastErrorCode);
        board.silent = false;

        App.serialDriver.close();
        // With the driver closed and a path that does not exist as the port, the erase must fail
        // to open it (error 7).
        panel.getPortCombo().setSelectedItem(dir + "/noSuchPort");
        run("ERASE");
        assertEquals(7, App.lastErrorCode);
    }

    @Test
    public void hexListAndCategoriesAreKeptInFilesCfg() throws Exception {
        File second = writeHex("second.hex", 0, new byte[16]);
        answer("mine");
        run("ADD_CAT");
        assertEquals("mine", panel.getCategoryNames().lastElement());
        // Index 1 is the new category; index 0 is "test" from select.
        panel.getCategoryCombo().setSelectedIndex(1);
        choose(second);
        run("ADD_HEX");
        choose(hex);
        run("ADD_HEX");
        assertEquals(Arrays.asList("second.hex", "prog.hex"), panel.getHexNameLists().get(1));
        // The selected prog.hex is moved above second.hex.
        run("ITEM_UP");
        assertEquals(Arrays.asList(hex, second), panel.getHexFileLists().get(1));
        answer("renamed");
        run("RENAME_CAT");
        // REM_HEX removes the selected prog.hex.
        run("REM_HEX");
        assertEquals(Arrays.asList(second), panel.getHexFileLists().get(1));

        call("saveFileList");
        panel.getCategoryNames().clear();   // as at the next start
        panel.getHexFileLists().clear();
        call("loadFileList");
        assertEquals(Arrays.asList("test", "renamed"), panel.getCategoryNames());
        assertEquals(Arrays.asList(second), panel.getHexFileLists().get(1));

        panel.getCategoryCombo().setSelectedIndex(1);
        // The null answer clicks yes on the removal question.
        answer(null);
        run("REM_CAT");
        assertEquals(Arrays.asList("test"), panel.getCategoryNames());
    }

    /**
     * Calls a private static App method that takes no arguments.
     */
    static void call(String method) throws Exception {
        Method m = App.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }

    /** Answers the next dialog: types the text (if any) and presses its first button. */
    static void answer(final String text) {
        // Polls up to 200 × 50 ms for any showing dialog. It waits 200 ms more, types the text if
        // there is a text field, clicks OK and yes buttons where present, and stops after the
        // first dialog. If no dialog shows, the thread just ends.
        new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 200; i++) {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing()) {
                                Thread.sleep(200);
                                JTextField field = find(w, JTextField.class);
                                if (text != null && field != null) field.setText(text);
                                for (String label : new String[] { "dialog.ok", "dialog.yes" }) {
                                    AbstractButton b = button(w, App.messages.getString(label));
                                    if (b != null) b.doClick();
                                }
                                return;
                            }
                        }
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /** Picks the file in the panel's file chooser once it shows. */
    static void choose(final File f) {
        // Waits up to 400 × 50 ms for the chooser and then 300 ms more. Selecting and approving
        // run on the event thread, which approves the choice as a user would.
        new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 400 && !panel.getFileChooser().isShowing(); i++) Thread.sleep(50);
                    Thread.sleep(300);
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            panel.getFileChooser().setSelectedFile(f);
                            panel.getFileChooser().approveSelection();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Depth-first search for the first button with the given text; the container itself is not
     * tested.
     */
    static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the first child of the type in depth-first order, or null; the container itself is
     * not tested.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
