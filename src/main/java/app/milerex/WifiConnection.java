/*
 * Keeps one TCP link to a WiFly module, driven by a polling state machine on a background thread,
 * plus blocking command routines that run on the caller's thread. The static state value picks the
 * loop's work: 3 opens the socket, 4 moves bytes both ways, 2 tears down, and 1 reports the
 * disconnection and idles. Callers queue text with send or sendByte into the shared outBuffer. On
 * each pass the network thread writes that queue out, reads whatever bytes are available, hands
 * each chunk to NetLogListener.onData, and, when a caller is waiting, checks the chunk for the
 * expected text. waitResponse and getResponse arm that check through the volatile expected and
 * awaiting fields and poll until the thread clears awaiting or time runs out; readDeviceInfo and
 * resetModule chain them into command-mode dialogues that return 1 or a negative step code.
 * Endpoint, state, socket and streams are static and shared by all instances, while the thread,
 * listeners and matching fields belong to each instance.
 */
package app.milerex;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * TCP connection to a WiFly module, serviced by a background thread.
 */
public final class WifiConnection implements Runnable {

    /**
     * Read by the connect step each time state 3 runs, so a setAddress change takes effect on the
     * next connection attempt, not on the current link.
     */
    private static String host = "192.168.10.171";
    private static int port = 2000;
    /**
     * Milliseconds allowed for the TCP handshake in Socket.connect, apart from the 3000 ms read
     * timeout set before it and the 1500 ms one set after success.
     */
    private static int connectTimeout = 2500;

    /**
     * Loop states: 1 disconnected and idle, 2 disconnect requested, 3 connect requested, 4
     * connected. The field is public and static, so a write from any thread or instance steers
     * every run loop.
     */
    public static int state = 1;

    /**
     * closeAll closes each of these and sets it to null; the run loop checks input and output for
     * null before using them.
     */
    private static Socket socket = null;
    private static InputStream input = null;
    private static OutputStream output = null;

    /**
     * Outgoing data queue shared by all instances. send and sendByte append under its lock, and
     * the network thread drains it under the same lock.
     */
    private static StringBuffer outBuffer = new StringBuffer("");
    /**
     * Created once in the constructor; Thread.start may be called only once per Thread, so
     * startThread guards it with isAlive.
     */
    private Thread thread;
    /**
     * A plain flag, unrelated to Thread.interrupt: while it is true the run loop only sleeps.
     * closeAll and the state-1 pass set it; startThread, connect, send and sendByte clear it.
     */
    private boolean interrupted = false;
    private String rssi = "";
    private String mac = "";
    private String version = "";
    private int failure = 0;
    /**
     * Only the dialogs depend on this; errors still reach the status log, at warn level instead of
     * error for the IO and generic cases.
     */
    public int silent = 0;  /* Silent : no popup in network communication error */
     
    /**
     * Raw Vector of NetLogListener. Every notification loop walks a copy, so a listener can add or
     * remove itself inside a callback without disturbing the iteration.
     */
    protected Vector listeners = new Vector();
    int status = 1;
    /**
     * Ignores null and duplicates, so a listener registered twice is still notified once per
     * event.
     */
    public final void addListener(NetLogListener listener)
    {
        if (null == listener) {
            return;
        }
        if (false == listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    /**
     * A null or unregistered listener is ignored.
     */
    public final void removeListener(NetLogListener listener)
    {
        if (null == listener) {
            return;
        }
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Only creates the thread; nothing runs until startThread is reached through reconnect,
     * connect, send or sendByte.
     */
    public WifiConnection() {
        thread = new Thread(this);
    }

    /**
     * Tears down any existing link, waits 250 ms, then requests state 3 so the run loop opens a
     * fresh socket. Because closeAll empties outBuffer, text queued before this call is dropped.
     */
    public final void reconnect() {
        App.statusLog.clear();
        closeAll();

        try { Thread.sleep(250); } catch (Exception e) { e.printStackTrace(); }

        if (state != 4) {
            state = 3;
            startThread();
        }
    }

    /**
     * Only posts the request. The run loop performs the teardown on its next pass in case 2; while
     * the loop idles with interrupted set, nothing happens until that flag is cleared.
     */
    public static void disconnect() {
        App.statusLog.clear();
        state = 2;
    }

    /**
     * Passing 0 keeps the current state. Clearing interrupted is what lets the loop act on the new
     * state: closeAll sets the flag, then connect(1) clears it, so the next pass runs case 1. A UI
     * refresh is also queued on the Swing event thread.
     */
    private void connect(int state) {
        if (state != 0) {
            WifiConnection.state = state;
        }
        if (!thread.isAlive()) {
            App.statusLog.debug("Network thread was not alive, start!\n");
            startThread();
        }

        if (interrupted) {
            App.statusLog.debug("Network thread interrupted, continue!\n");
            interrupted = false;
        }
        SwingUtilities.invokeLater(new UiUpdater(this));
    }

    @Override
    public final void run() {

        // Polls every 10 ms instead of blocking, because reads go through available() and writes
        // drain the queue on each pass.
        while(true) {
            try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }
            if (interrupted) {
                continue;
            }
            switch (state) {
                // Runs once per disconnection: setting interrupted idles the loop until send,
                // connect or startThread clears the flag, and if state is still 1 at that point
                // the announcement is repeated.
                case 1: // Disconnected
                    SwingUtilities.invokeLater(new UiUpdater(this));
                    App.statusLog.info("#### DISCONNECTED");
                    interrupted = true;
                    for (Object o : new Vector(listeners)) {
                        NetLogListener ll = (NetLogListener) o;
                        ll.onStatus("DISCONNECTED!");
                    }
                    break;

                // closeAll sets state 1 and interrupted; connect(1) then clears the flag so case 1
                // runs next and listeners receive DISCONNECTED!.
                case 2: // Disconnect
                    App.statusLog.info("#### DISCONNECT...");
                    closeAll();
                    connect(1);
                    break;

                case 3: // Connect
                    // The catch order is forced by Java: ConnectException is a SocketException,
                    // and SocketTimeoutException and SocketException are IOExceptions, so each
                    // subclass must come before its parent. Every branch closes everything, moves
                    // to state 1 through connect(1) and tells listeners why.
                    try {
                        App.statusLog.info("#### BEGIN CONNECT TO: " + host +":"+ port);
                        socket = new Socket();
                        // 3000 ms bounds reads during setup; it is tightened to 1500 ms once
                        // connected.
                        socket.setSoTimeout(3000);
                        socket.connect(new InetSocketAddress(host, port), connectTimeout);
                        input = socket.getInputStream();
                        output = socket.getOutputStream();
                        // State 4 takes effect on the next pass. activityCount is zeroed so the
                        // first activity events of this link restart the timer again.
                        connect(4);
                        activityCount = 0;
                        App.statusLog.log("#### CONNECTED TO HOST: " + host +":"+ port, java.awt.Color.cyan);
                        App.statusLog.flush();
                        socket.setSoTimeout(1500);
                    } catch (SocketTimeoutException se) {
                        // Raised when the handshake exceeds connectTimeout. The number passed to
                        // showError also appears in the log text, which ties a report to this
                        // catch site.
                        if (silent == 0) App.showError("Network Connection attempt timed out!", "Network Connection Timeout ERROR", 101);
                        App.statusLog.warn(se, "#### NETWORK Connection Timed out (101)! ###");
                        App.statusLog.flush();
                        closeAll();
                        connect(1);
                        for (Object o : new Vector(listeners)) {
                            NetLogListener ll = (NetLogListener) o;
                            ll.onStatus("CONNECT TIME OUT!");
                        }
                    } catch (java.net.ConnectException ce) {
                        // ConnectException means the connection attempt itself was refused or
                        // could not be made.
                        if (silent == 0) App.showError("Network Connection not possible!", "Network Connection ERROR", 201);
                        App.statusLog.warn(ce, "#### NETWORK Connection not possible (201) ###");
                        App.statusLog.flush();
                        closeAll();
                        connect(1);
                        for (Object o : new Vector(listeners)) {
                            NetLogListener ll = (NetLogListener) o;
                            ll.onStatus("CONNECT NOT POSSIBLE!");
                        }
                    } catch (java.net.SocketException ne) {
                        if (silent == 0) App.showError("Network Socket Exception!\nReason:" + ne.getMessage(), "Network Connection ERROR", 215);
                        App.statusLog.warn(ne, "#### NETWORK CONNECTION Socket Exception (reset by peer / socket write error / socket closed) (215) ###");
                        App.statusLog.flush();
                        closeAll();
                        connect(1);
                        for (Object o : new Vector(listeners)) {
                            NetLogListener ll = (NetLogListener) o;
                            ll.onStatus("DISCONNECTED DUE TO ERROR!");
                        }
                    } catch (IOException io) {
                        // Here and in the generic handler, silent only lowers the log level; no
                        // dialog is shown either way.
                        if (silent == 0) App.statusLog.error(io, "#### NETWORK CONNECT IO ERROR (203) ###");
                        else App.statusLog.warn(io, "#### NETWORK CONNECT IO ERROR (203) ###");
                        App.statusLog.flush();
                        closeAll();
                        connect(1);
                        for (Object o : new Vector(listeners)) {
                            NetLogListener ll = (NetLogListener) o;
                            ll.onStatus("DISCONNECTED DUE TO ERROR!");
                        }
                    } catch (Exception e) {
                        if (silent == 0) App.statusLog.error(e, "#### NETWORK CONNECT ERROR (204) ###");
                        else App.statusLog.warn(e, "#### NETWORK CONNECT ERROR (204) ###");
                        App.statusLog.flush();
                        closeAll();
                        connect(1);
                        for (Object o : new Vector(listeners)) {
                            NetLogListener ll = (NetLogListener) o;
                            ll.onStatus("DISCONNECTED DUE TO ERROR!");
                        }
                    }
                    break;

                // Each pass reads the bytes already buffered, then flushes the send queue, so one
                // pass serves both directions without blocking for long.
                case 4: // Connected: service the inputs and outputs
                    try {
                        int byteCount;
                        try {
                            if (input != null)
                            {
                                // available() keeps read from blocking; with nothing buffered the
                                // pass goes straight to the write step.
                                if ((byteCount = input.available()) > 0) {
                                    // Only the first 11 activity events after a connect or
                                    // closeAll restart the 50 ms timer; later traffic leaves it
                                    // running as it is.
                                    if (activityCount < 11) {
                                        timer.restart();
                                    }
                                    activityCount++;
                                    byte buff[] = new byte[byteCount];
                                    // inBuffer holds only this read's chunk, while received keeps
                                    // everything read so far.
                                    inBuffer.setLength(0);
                                    input.read(buff, 0, byteCount);
                                    for (int i = 0; i < byteCount; i++) {
                                        // Maps each signed byte to one char from 0 to 255: byte -1
                                        // becomes char 255, and 65 stays 'A'.
                                        inBuffer.append(buff[i] < 0 ? (char) (256 + buff[i]) : (char) buff[i]);
                                        bytesRead++;
                                    }

                                    if ((inBuffer != null) && (inBuffer.length() != 0))
                                    {
                                        // Matching for a caller blocked in waitResponse or
                                        // getResponse searches only this chunk, for expected as
                                        // given or lowercased. On a match expected is replaced by
                                        // the whole chunk, which getResponse returns, and awaiting
                                        // is zeroed to release the caller. Example: expected RSSI=
                                        // and chunk "x RSSI=-40\r\n" leave expected as that full
                                        // chunk.
                                        if (awaiting > 0)
                                        {
                                            App.statusLog.debug("+Response:" + inBuffer.toString());
                                            // A null expected accepts whatever chunk arrives
                                            // first.
                                            if (expected == null) {
                                                App.statusLog.debug("#+");
                                                expected = inBuffer.toString();
                                                awaiting = 0;
                                            } else if (inBuffer.indexOf(expected) >= 0 || inBuffer.indexOf(expected.toLowerCase()) >= 0) {
                                                App.statusLog.debug("Got Expected Response!");
                                                expected = inBuffer.toString();
                                                awaiting = 0;
                                            }
                                        }
                                        received.append(inBuffer);
                                        try {
                                            // An exception from a listener is caught here, so it
                                            // is logged instead of reaching the outer handlers
                                            // that close the connection.
                                            for (Object o : new Vector(listeners)) {
                                               NetLogListener ll = (NetLogListener) o;
                                               ll.onData(inBuffer.toString());
                                            }
                                        } catch (Exception eee) {
                                            App.statusLog.warn(eee, "Error: Concurrent modification!");
                                        }
                                    }
                                }
                            }
                            else {
                                App.statusLog.debug("Warning: NetworkStream In is not set!");
                                closeAll();
                            }
                        }
                        catch(SocketTimeoutException ee) {
                            // A read timeout is only logged; the pass still goes on to the write
                            // step.
                            App.statusLog.warn(ee, "Warning: Connection Timed out for READ!");
                        }

                        // A null output stream leads to closeAll instead of a write.
                        if (outBuffer != null && output != null)
                        {
                            if (outBuffer.length() > 0)
                            {
                                // Holding the lock from the first write to setLength(0) stops send
                                // and sendByte from appending text in between that the reset would
                                // discard. OutputStream.write(int) sends the low 8 bits of each
                                // char, so char 0x1A4 goes out as byte 0xA4.
                                synchronized (outBuffer) {
                                for (int i = 0; i < outBuffer.length(); i++) {
                                    output.write(outBuffer.charAt(i));
                                    bytesWritten++;
                                }
                                output.flush();
                                outBuffer.setLength(0);
                                }
                                if (activityCount < 11) {
                                    timer.restart();
                                }
                                activityCount++;
                            }
                        }
                        else {
                            App.statusLog.debug("Warning: NetworkStream In is not set!");
                            closeAll();
                        }

                    } catch (SocketTimeoutException ee) {
                        // Unlike the other handlers this one skips connect(1): closeAll leaves
                        // state 1 with interrupted set, so the DISCONNECTED! pass waits until
                        // something clears the flag.
                        if (silent == 0) App.showError("Connection timed out!", "Network Connection Timeout ERROR", 102);
                        App.statusLog.warn(ee, "#### Connection Timed out! (102) ###");
                        App.statusLog.flush();
                        closeAll();
                        for (Object o : new Vector(listeners)) {
                            NetLogListener ll = (NetLogListener) o;
                            ll.onStatus("CONNECT TIME OUT!");
                        }
                    } catch (java.net.SocketException ne) {
                        if (silent == 0) App.showError("Network Socket Exception!\nReason:" + ne.getMessage(), "Network Connection ERROR", 205);
                        App.statusLog.warn(ne, "#### NETWORK CONNECTION Socket Exception (reset by peer / socket write error) (205) ###");
                        App.statusLog.flush();
                        closeAll();
                        connect(1);
                        for (Object o : new Vector(listeners)) {
                            NetLogListener ll = (NetLogListener) o;
                            ll.onStatus("DISCONNECTED DUE TO ERROR!");
                        }
                    } catch (IOException io) {
                        if (silent == 0) App.statusLog.error(io, "#### NETWORK CONNECT IO ERROR (206) ###");
                        else App.statusLog.warn(io, "#### NETWORK CONNECT IO ERROR (206) ###");
                        App.statusLog.flush();
                        closeAll();
                        connect(1);
                        for (Object o : new Vector(listeners)) {
                            NetLogListener ll = (NetLogListener) o;
                            ll.onStatus("DISCONNECTED DUE TO ERROR!");
                        }
                    } catch (Exception e) {
                        if (silent == 0) App.statusLog.error(e, "#### NETWORK CONNECTION ERROR (207) ###");
                        else App.statusLog.warn(e, "#### NETWORK CONNECTION ERROR (207) ###");
                        App.statusLog.flush();
                        closeAll();
                        connect(1);
                        for (Object o : new Vector(listeners)) {
                            NetLogListener ll = (NetLogListener) o;
                            ll.onStatus("DISCONNECTED DUE TO ERROR!");
                        }
                    }
                    break;
            } // end 'switch'

        } // end 'while'
    }

    StringBuffer inBuffer = new StringBuffer();
    /**
     * Accumulates every chunk read by this instance.
     */
    StringBuffer received = new StringBuffer();
    /**
     * Set on the caller's thread and cleared by the network thread, hence volatile. waitResponse
     * sets 1, getResponse sets 2 and 0 means nothing is pending; the network thread treats any
     * positive value the same way.
     */
    private volatile int awaiting = 0;
    int activityCount = 0;
    /**
     * 1 after a waitResponse timeout, 2 after a getResponse timeout; resetModule sets it to 0
     * before its retry loops.
     */
    int failCode = 0;
    /**
     * Swing Timer with a 50 ms delay that calls NetTerminalFlushAction with this connection;
     * restart() cancels a pending firing and starts the delay over.
     */
    Timer timer = new Timer(50, new NetTerminalFlushAction(this));
    /**
     * Works as both input and output of a wait: the caller stores the text to look for, and the
     * network thread overwrites it with the chunk that matched.
     */
    private volatile String expected = "CMD";
    private long bytesRead = 0;
    private long bytesWritten = 0;

    /**
     * Counters for the polling waits; lastCommand feeds only the warning logged when a new wait
     * starts while an earlier one is still armed.
     */
    private int waitTicks = 0;
    private int retryCount = 0;
    private String lastCommand = null;

    /**
     * Blocks the caller, polling every 25 ms, until the network thread clears awaiting after a
     * chunk that contains expectedResponse. Returns 1 on a match, or -1 with failure set to 1 on
     * timeout. Called on the network thread it could not match anything, since that same thread
     * does the clearing, so it would always run into the timeout.
     */
    private int waitResponse(String expectedResponse) {
        // A positive awaiting here means an earlier wait is still armed; the new expected text
        // replaces it.
        if (awaiting > 0) {
            App.statusLog.debug("Warning: LAST RESP WAIT NOT CLEARED! " + retryCount + ":" + awaiting + "; Command: " + lastCommand + " Resp:" + this.expected);
        }
        this.expected = expectedResponse;
        awaiting = 1;
        waitTicks = 0;
        App.statusLog.debug("W{" + expectedResponse);
        failure = 0;
        while (awaiting > 0) {
            try { Thread.yield(); Thread.sleep(25); } catch (Exception e) { e.printStackTrace(); }

            waitTicks++;

            // On timeout the wait is abandoned and reported as failure
            if (waitTicks > 60) {
                if (retryCount < 2) {
                    try { Thread.yield(); Thread.sleep(300); } catch (Exception e) { e.printStackTrace(); }
                    waitTicks = 0;
                    this.expected = expectedResponse;
                    awaiting = 0;
                    failure = 0;
                    App.statusLog.log("WAIT RESPONSE TIMEOUT!!!! RETRY FAILURE!  Please run again manually! ",java.awt.Color.red);
                    retryCount = 0;
                    waitTicks = 0;
                    failure = 1;
                    failCode = 1;
                    SwingUtilities.invokeLater(new UiUpdater(this));
                    return(-1);
                }
                retryCount++;
            }
        }
        App.statusLog.debug("}W");
        return(1);
    }

    /**
     * Same arming, polling and timeout as waitResponse, with awaiting set to 2, but it returns the
     * matching chunk itself, or an empty string after a timeout with failCode 2. Callers test the
     * length and then locate the keyword inside the chunk.
     */
    private String getResponse(String expectedResponse) {

        if (awaiting > 0) {
            App.statusLog.debug("Warning: LAST RESP WAIT NOT CLEARED! " + retryCount + ":" + awaiting + "; Command: " + lastCommand + " Resp:" + this.expected);
        }

        this.expected = expectedResponse;
        awaiting = 2;
        waitTicks = 0;
        failure = 0;
        App.statusLog.debug("G{"+expectedResponse);

        while(awaiting > 0) {
            try { Thread.sleep(25); } catch (Exception e) { e.printStackTrace(); }
            waitTicks++;
            // On timeout the wait is abandoned and reported as failure
            if (waitTicks > 60) {
                if (retryCount < 2) {
                    waitTicks = 0;
                    try { Thread.yield(); Thread.sleep(300); } catch (Exception e) { e.printStackTrace(); }
                    this.expected = expectedResponse;
                    awaiting = 0;
                    failure = 0;
                    App.statusLog.log("GET RESPONSE TIMEOUT!!!! RETRY FAILURE!  Please run again manually! ",java.awt.Color.red);
                    retryCount = 0;
                    waitTicks = 0;
                    failure = 1;
                    failCode = 2;
                    SwingUtilities.invokeLater(new UiUpdater(this));
                    return("");
                }
                retryCount++;
            }
        }
        App.statusLog.debug("}G");
        return(this.expected);
    }

    /**
     * Pauses 10 ms, queues the command, records it for the diagnostic warning, then blocks in
     * getResponse.
     */
    private String sendAndGetResponse(String command, String expectedResponse) {
        try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }
        send(command);
        lastCommand = command;
        return(getResponse(expectedResponse));
    }

    /**
     * Clears the idle flag even when the thread is already running; the isAlive check avoids a
     * second start, which Thread rejects with IllegalThreadStateException.
     */
    private void startThread() {
        interrupted = false;
        if(!thread.isAlive()) {
            thread.start();
        }
    }

    /**
     * Sets interrupted first so the run loop stops touching the streams. Each resource is closed
     * in its own try so one failure cannot leave the others open, and each field is nulled even
     * when close throws. Always ends in state 1, with the send queue emptied.
     */
    private void closeAll() {
        App.statusLog.log("#### Network close all...  ", java.awt.Color.yellow);
        interrupted = true;
        try
        {
            if(socket!=null) {
                socket.close();
                socket = null;
            }
        }
        catch(IOException ee) {
            App.statusLog.error(ee, "#### DISCONNECT ERROR 1 ###");
            App.statusLog.flush();
            socket = null;
        }
        catch(Exception e) {
            App.statusLog.error(e, "#### DISCONNECT ERROR 2 ###");
            App.statusLog.flush();
            socket = null;
        }

        try {
            if(input!=null) {
                input.close();
                input = null;
            }
        }
        catch(IOException ee) {
            App.statusLog.error(ee, "#### DISCONNECT ERROR 3 ###");
            App.statusLog.flush();
            input = null;
        }
        catch(Exception e) {
            App.statusLog.error(e, "#### DISCONNECT ERROR 4 ###");
            App.statusLog.flush();
            input = null;
        }

        try {
            if(output!=null) {
                output.close();
                output = null;
            }
        }
        catch(Exception e) {
            App.statusLog.error(e, "#### DISCONNECT ERROR 5 ###");
            App.statusLog.flush();
            output = null;
        }
        // Zeroing activityCount lets the next link's first activity events restart the timer
        // again.
        activityCount = 0;
        outBuffer.setLength(0);
        state = 1;
        SwingUtilities.invokeLater(new UiUpdater(this));
        App.statusLog.info("#### Network close all done!");
    }

    /**
     * True only in state 4; a connection still being opened in state 3 counts as not connected.
     */
    public static boolean isConnected() {
        if (state == 4) {
            return true;
        }
        return false;
    }

    /**
     * Appends the low 16 bits as a char, and the network thread later writes only its low 8 bits.
     * While disconnected, clearing interrupted wakes the loop into case 1 again, which repeats the
     * DISCONNECTED! notice; the byte stays queued until a link drains it or closeAll drops it.
     */
    public final void sendByte(int character) {
        synchronized(outBuffer) {
            outBuffer.append((char)character);
            if(!thread.isAlive()) {
                App.statusLog.info("NETWORK THREAD WAS NOT ALIVE! (1)\n");
                startThread();
            }
            if(interrupted) {
                App.statusLog.info("NETWORK THREAD INTERRUPTED! (1)\n");
                interrupted = false;
            }
            startThread();
        }
    }

    /**
     * Same as send.
     */
    public final void write(String s) { send(s); }

    /**
     * Appends under the outBuffer lock shared with the network thread, then makes sure the thread
     * runs and is not idling; the text goes out on the next pass in state 4. A null argument
     * appends the four characters null, as StringBuffer.append does.
     */
    public final void send(String stringToSend)
    {
        synchronized(outBuffer) {
            outBuffer.append(stringToSend);
            if(!thread.isAlive()) {
                App.statusLog.info("NETWORK THREAD WAS NOT ALIVE! (3)\n");
                startThread();
            }
            if(interrupted) {
                App.statusLog.info("NETWORK THREAD INTERRUPTED! (3)\n");
                interrupted = false;
            }
            startThread();
        }
    }

    /**
     * Like sendAndGetResponse, but returns waitResponse's 1 or -1 instead of the reply text.
     */
    private int sendAndWait(String command, String expectedResponse) {
        try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }
        send(command);
        lastCommand = command;
        return(waitResponse(expectedResponse));
    }

    /**
     * Enters command mode with $$$, reads version, RSSI and MAC text into the fields behind the
     * getters, then leaves with exit. Returns 1 on success, -1 if not connected at the start or
     * after the opening exit, -2 if the CMD wait timed out, -3 if the link dropped after CMD, and
     * -4 if it dropped before the closing exit.
     */
    public final int readDeviceInfo() {

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-1);
        }

        String resp;

        send("\r");

        try { Thread.sleep(20); } catch (Exception e) { e.printStackTrace(); }
        send("exit\r");
        try { Thread.sleep(260); } catch (Exception e) { e.printStackTrace(); }

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-1);
        }

        int retry = sendAndWait("$$$","CMD");
        // waitResponse reports a timeout both by returning -1 and by setting failure to 1; failure
        // 1 means no reply arrived, so the link is closed and -2 returned for the caller to
        // reconnect.
        if ((retry < 0)) {
            if (failure == 1) {
                // communications totally stopped, must be reconnected
                App.statusLog.info("Connection disruption! Please retry!");
                closeAll();
                return(-2);
            }
            send("exit\r");
            try { Thread.sleep(300); } catch (Exception e) { e.printStackTrace(); }
            send("$$$");
            waitResponse("CMD");
        }

        if (failure == 1) {
            // communications totally stopped, must be reconnected
            App.statusLog.info("Connection disruption! Please retry!");
            closeAll();
            return(-2);
        }

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-3);
        }
        try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-3);
        }

        // The chunk is cut at its first case-insensitive "wifly": "abc WiFly xyz" gives "WiFly
        // xyz". An empty reply stores VER=<?>, while empty RSSI and MAC replies below keep the
        // previous values.
        resp = sendAndGetResponse("ver\r","WiFly");
        if(resp != null && resp.length() > 0) {
            this.version=resp.substring(resp.toLowerCase().indexOf("wifly"));
            App.statusLog.log("GOT VERSION = "+this.version, java.awt.Color.YELLOW);
        }
        else {
            this.version = "VER=<?>";
        }

        try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }
        resp = sendAndGetResponse("show rssi\r","RSSI=");
        if(resp != null && resp.length() > 0) {
           this.rssi=resp.substring(resp.toLowerCase().indexOf("rssi="));
           App.statusLog.log("GOT RSSI = "+this.rssi, java.awt.Color.YELLOW);
        }

        try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }

        // Sent directly, without the 10 ms pause of sendAndGetResponse, and without updating
        // lastCommand.
        send("get mac\r");
        resp = getResponse("Mac Addr=");
        if(resp != null && resp.length() > 0) {
           this.mac=resp.substring(resp.toLowerCase().indexOf("mac addr="));
           App.statusLog.log("GOT MAC = "+this.mac, java.awt.Color.YELLOW);
        }

        try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }
        // The result of this second version query is not checked; the wait only holds the exit
        // back until the reply arrives or time runs out.
        send("ver\r");
        waitResponse("WiFly");

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-4);
        }

        send("exit\r");
        // The match accepts EXIT or exit; a timeout here still leads to a return of 1.
        waitResponse("EXIT");

        try { Thread.sleep(250); } catch (Exception e) { e.printStackTrace(); }
        return(1);
    }


    /**
     * Enters command mode with retries, sets sys output with a first value, optionally pulses the
     * serial driver's reset line, refreshes RSSI and MAC, sets sys output with a second value and
     * exits. Returns 1 on success. -1, -2, -4, -6, -7, -9, -10 and -12 mean the link dropped; -3
     * means the CMD retries ran out; -5, -8 and -11 follow failed waits, and -8 also means an AOK
     * retry budget ran out.
     */
    public final int resetModule(boolean reconnectSerial) {

        App.statusLog.info("Reset Microcontroller...");

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-1);
        }

        String resp;

        send("\r");
        send("\r");

        try { Thread.sleep(20); } catch (Exception e) { e.printStackTrace(); }
        send("exit\r");
        send("\r");
        try { Thread.sleep(260); } catch (Exception e) { e.printStackTrace(); }

        // enter command mode
        send("$$$");

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-2);
        }

        // k counts attempts across all three retry loops and is never reset between them.
        int retry=0;
        int k=0;

        failure=0;
        retry = waitResponse("CMD");
        if (retry < 0) {
            App.statusLog.info("Enter CMD Mode not OK, try again...");
            try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }
            for (Object o : new Vector(listeners)) {
               NetLogListener ll = (NetLogListener) o;
               ll.onStatus("WAIT RESPONSE TIMEOUT - RETRY!");
            }
            failCode=0;
            // Trace with every attempt failing: k=0 reconnects and resends $$$, k=1 resends, k=2
            // and k=3 send exit before resending, and at k=4 the failure check returns -3. A
            // successful wait sets retry to 1 and ends the loop.
            while (retry < 0) {
                try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }

                // failure is 1 after any failed waitResponse, so the first pass reconnects, then
                // polls up to 61 × 20 ms for state 4; if the link is still down, the isConnected
                // check after $$$ returns -4.
                if (failure == 1 && k <= 0) {
                    App.statusLog.info("Reconnect...");
                    reconnect();
                    int waits = 0;
                    while(!isConnected()) {
                      try {
                          Thread.yield();
                          Thread.sleep(20);
                      }
                      catch (Exception e) {
                          e.printStackTrace();
                      }
                      waits++;
                      if (waits > 60) break;
                    }
                }

                if (failure == 1 && k > 3) {
                    // communications totally stopped, must be reconnected
                    App.statusLog.info("Connection disruption! Please retry!");
                    closeAll();
                    return(-3);
                }
                if (k > 1) {
                    App.statusLog.info("Exit CMD Mode...");
                    send("\r");
                    try { Thread.sleep(20); } catch (Exception e) { e.printStackTrace(); }
                    send("exit\r");
                    try { Thread.sleep(250); } catch (Exception e) { e.printStackTrace(); }
                }
                k++;
                send("$$$");
                if (!isConnected()) {
                    App.statusLog.info("Connection interrupted!");
                    return(-4);
                }
                retry = waitResponse("CMD");
            }
        }

        if (failure == 1) {
            // communications totally stopped, must be reconnected
            App.statusLog.info("Connection disruption! Please retry!");
            closeAll();
            return(-5);
        }

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-6);
        }

        try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }

        App.statusLog.info("Enter CMD Mode  OK.");

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-7);
        }

        send("set sys output 0x0080 0x0080\r");
        retry = waitResponse("AOK");
        if (retry < 0) {
            App.statusLog.info("Issue set sys output not OK, try again...");
            failCode=0;
            // k carries over from the CMD loop: if CMD succeeded at once (k=0) this loop resends
            // twice before returning -8 at k=2; if CMD needed retries, k is already 2 or more and
            // the first pass returns -8.
            while (retry < 0) {
                try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }
                if (k >= 2) {
                    // communications totally stopped, must be reconnected
                    App.statusLog.info("Connection disruption! Please retry!");
                    closeAll();
                    return(-8);
                }
                App.statusLog.info("Execute: set sys output 0x0080 0x0080");
                send("\r");
                try { Thread.sleep(20); } catch (Exception e) { e.printStackTrace(); }
                send("set sys output 0x0080 0x0080\r");
                try { Thread.sleep(250); } catch (Exception e) { e.printStackTrace(); }
                k++;

                if (!isConnected()) {
                    App.statusLog.info("Connection interrupted!");
                    return(-4);
                }

                retry = waitResponse("AOK");
            }
        }

        if (failure == 1) {
            // communications totally stopped, must be reconnected
            App.statusLog.info("Connection disruption! Please retry!");
            closeAll();
            return(-8);
        }
        try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-9);
        }

        // The reset line is held for 100 ms; if connectSerial leaves the port closed, the pulse is
        // skipped and the sequence continues.
        if(reconnectSerial) {
           if(App.serialDriver.isOpen() == false) {
                App.fileListPanel.connectSerial();
           }
           if(App.serialDriver.isOpen()) {
               App.serialDriver.setResetLine(true);
               try { Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); }
               App.serialDriver.setResetLine(false);
            }
        }

        send("show rssi\r");
        resp = getResponse("RSSI=");
        if (resp != null && resp.length() > 0) {
           this.rssi=resp.substring(resp.toLowerCase().indexOf("rssi="));
           App.statusLog.log("GOT RSSI = "+this.rssi, java.awt.Color.YELLOW);
        }

        try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }

        send("get mac\r");
        resp = getResponse("Mac Addr=");
        if (resp != null && resp.length() > 0) {
           this.mac=resp.substring(resp.toLowerCase().indexOf("mac addr="));
           App.statusLog.log("GOT MAC = "+this.mac, java.awt.Color.YELLOW);
        }

        try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }

        send("ver\r");
        waitResponse("WiFly");

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-10);
        }

        send("set sys output 0x0000 0x0080\r");
        retry = waitResponse("AOK");
        if (retry < 0) {
            App.statusLog.info("Issue set sys output not OK, try again...");
            failCode=0;
            // Same scheme drawing on the shared k, so at most 2 minus k resends are made, and none
            // once k has reached 2; with k at 1, for example, one resend comes before -8.
            while (retry < 0) {
                try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }
                if (k >= 2) {
                    // communications totally stopped, must be reconnected
                    App.statusLog.info("Connection disruption! Please retry!");
                    closeAll();
                    return(-8);
                }
                App.statusLog.info("Execute: set sys output 0x0000 0x0080");
                send("\r");
                try { Thread.sleep(20); } catch (Exception e) { e.printStackTrace(); }
                send("set sys output 0x0000 0x0080\r");
                try { Thread.sleep(250); } catch (Exception e) { e.printStackTrace(); }
                k++;

                if (!isConnected()) {
                    App.statusLog.info("Connection interrupted!");
                    return(-4);
                }

                retry = waitResponse("AOK");
            }
        }

        if (failure == 1) {
            // communications totally stopped, must be reconnected
            App.statusLog.info("Connection disruption! Please retry!");
            closeAll();
            return(-11);
        }

        try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }

        if (!isConnected()) {
            App.statusLog.info("Connection interrupted!");
            return(-12);
        }

        send("exit\r");
        // This exit wait is not checked; success is returned after the 250 ms pause either way.
        waitResponse("EXIT");

        try { Thread.sleep(250); } catch (Exception e) { e.printStackTrace(); }

        return(1);
    }

    /**
     * Splits at the first colon: "h:2000" gives host "h" and port 2000. Without a colon substring
     * throws StringIndexOutOfBoundsException, a non-numeric port throws NumberFormatException, and
     * null is ignored.
     */
    public static void setAddress(String addr) {
        if(addr != null) {
           host = addr.substring(0, addr.indexOf(":"));
           port = Integer.parseInt(addr.substring(addr.indexOf(":")+1));
        }
    }
    /**
     * Rebuilds the "host:port" form that setAddress parses.
     */
    public static String getAddress() {
        return(host+":"+port);
    }
    public static String getHost() {
        return(host);
    }

    /**
     * Each getter returns reply text from its keyword onward, for example RSSI=..., or an empty
     * string until a read succeeds; getVersion returns VER=<?> after an empty version reply.
     */
    public final String getRssi() {
        return (this.rssi);
    }
    public final String getMac() {
        return (this.mac);
    }
    public final String getVersion() {
        return (this.version);
    }
}
