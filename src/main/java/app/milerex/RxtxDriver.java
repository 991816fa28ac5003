/*
 * Opens a named serial port at the given speed as 8 data bits, no parity, one stop bit, discards
 * stale input and registers itself for data-available events. serialEvent reads each waiting byte
 * and passes it as a char to each listener from listenerSnapshot, while sendText, sendByte and
 * flushOutput write through one buffered stream under this object's lock. open and close notify
 * the listeners via portOpened and portClosed.
 */
package app.milerex;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

/**
 * Serial transport built on RXTX (gnu.io, nrjavaserial). Incoming bytes arrive through serialEvent
 * and are passed one by one to every registered SerialListener.
 */
public final class RxtxDriver extends SerialDriver implements SerialPortEventListener {
    private SerialPort serialPort;

    /**
     * Touches the port list once, so a native library that cannot be loaded shows up here, as the
     * UnsatisfiedLinkError App's driver setup catches.
     */
    public RxtxDriver() {
        try {
            CommPortIdentifier.getPortIdentifiers();
        } catch (RuntimeException e) {
            throw new UnsatisfiedLinkError("RXTX: " + e);
        }
    }

    @Override
    public final void open(String com, int baud) {
        App.statusLog.debug("Trying to open port: " + com);
        // Recorded before the search, so the name is kept even when no port matches.
        portName = com;
        try {
            Enumeration portEnumeration = CommPortIdentifier.getPortIdentifiers();
            while (portEnumeration.hasMoreElements()) {
                CommPortIdentifier portIdentifier = (CommPortIdentifier) portEnumeration.nextElement();
                // Only a serial port whose name matches exactly is opened; the break below stops
                // at the first match.
                if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL && portIdentifier.getName().equals(com)) {
                    // The string is the owner name RXTX records; the open gives up after 2000 ms
                    // when the port is in use.
                    serialPort = (SerialPort) portIdentifier.open("RobotLoader", 2000);
                    outputStream = serialPort.getOutputStream();
                    bufferedOutput = new BufferedOutputStream(outputStream);
                    inputStream = serialPort.getInputStream();
                    bufferedInput = new BufferedInputStream(inputStream);
                    // bytes that came in while the port was closed belong to no job: drop them
                    // until the line has been quiet for 50 ms
                    for (int i = 0; i < 40 && inputStream.available() > 0; i++) {
                        inputStream.skip(inputStream.available());
                        Thread.sleep(50);
                    }
                    // Line settings are applied after the drain and before events are enabled.
                    serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                    serialPort.addEventListener(this);
                    serialPort.notifyOnDataAvailable(true);
                    App.statusLog.print(portIdentifier.getName() + " open @" + baud + "-8n1", Color.green);
                    // Set before portOpened, so connected is already true while the listeners run.
                    connected = true;
                    for (SerialListener sl : listenerSnapshot()) {
                        sl.portOpened();
                    }
                    // RTS starts inactive; with App.invertReset the line is actually raised.
                    setRts(false);
                    break;
                }
            }
            // Reached when no identifier matched; a failed open throws instead and lands in the
            // catch.
            if (!connected) {
                App.statusLog.print("Comport Open failed!", Color.RED);
                App.showError(App.messages.getString("error.couldNotOpenPort"), App.messages.getString("error.msgTitle"), 8);
            }
        } catch (Exception e) {
            // Releases a port opened before the failure, so a later open can claim it again.
            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }
            App.showError(App.messages.getString("error.couldNotOpenPort2"), App.messages.getString("error.msgTitle"), 9);
            App.statusLog.logException(e, "Comport Open failed!");
        }
    }

    @Override
    public final void setRts(boolean turnOn) {
        if (isConnected()) {
            serialPort.setRTS(App.invertReset ? !turnOn : turnOn);
        }
    }

    @Override
    public final boolean isDtrSet() {
        return isConnected() && serialPort.isDTR();
    }

    /** Changes the speed in place: closing and reopening from the event thread would block. */
    @Override
    public final void setBaudRate(int baud) {
        if (isConnected()) {
            try {
                int old = serialPort.getBaudRate();
                if (old == baud) {
                    App.statusLog.debug("Baudrate is set to: " + old);
                    return;
                }
                // Bytes still buffered go out at the old speed before the change.
                flushOutput();
                serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                App.statusLog.print("Change baudrate of " + serialPort.getName() + " from " + old + " to " + baud + " OK!", Color.green);
            } catch (Exception e) {
                App.statusLog.logException(e, "Comport change Baudrate failed!");
            }
        }
    }

    @Override
    public final void sendText(String s) {
        if (isConnected() && s != null) {
            try {
                // sendText, sendByte and flushOutput all lock this object, so one call's bytes are
                // not split by another's.
                synchronized (this) {
                    // ISO-8859-1 turns each char 0 to 255 into the same byte value, so 'é' (233)
                    // is sent as 0xE9; chars above 255 become '?'.
                    bufferedOutput.write(s.getBytes("ISO-8859-1"));
                    bufferedOutput.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed write closes the port, so the listeners get portClosed.
                close();
            }
        }
    }

    @Override
    public final void sendByte(int i) {
        if (isConnected()) {
            try {
                synchronized (this) {
                    // Only the low 8 bits are written and nothing is flushed, so the byte waits in
                    // the buffer until flushOutput or a sendText.
                    bufferedOutput.write(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
                close();
            }
        }
    }

    @Override
    public final void flushOutput() {
        if (isConnected()) {
            try {
                synchronized (this) {
                    bufferedOutput.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void close() {
        App.statusLog.print("Comport: Try to close...", Color.yellow);
        // Only logs the attempt when the port is already closed, so a second close does nothing
        // more.
        if (serialPort != null && isConnected()) {
            try {
                flushOutput();
                // Cleared before the event listener is removed, so a running serialEvent loop
                // stops at its next check.
                connected = false;
                serialPort.removeEventListener();
                serialPort.close();
                serialPort = null;
                for (SerialListener sl : listenerSnapshot()) {
                    sl.portClosed();
                }
                App.statusLog.print("Comport: Closed!", Color.green);
            } catch (Exception e) {
                App.statusLog.logException(e, "Comport: Closing failed!");
            }
        }
    }

    // SerialPortEventListener: reads what is waiting and hands each byte to the listeners
    @Override
    public final void serialEvent(SerialPortEvent event) {
        // Other event types are ignored.
        if (event.getEventType() != SerialPortEvent.DATA_AVAILABLE) {
            return;
        }
        try {
            // Reads until the buffer is empty or the port is closed; a read of -1 means end of
            // stream.
            while (connected && bufferedInput.available() > 0) {
                int i = bufferedInput.read();
                if (i < 0) {
                    break;
                }
                for (SerialListener sl : listenerSnapshot()) {
                    // The cast keeps the byte value, so 0xFF arrives as char 255.
                    sl.charReceived((char) i);
                }
            }
        } catch (IOException e) {
            App.statusLog.logException(e, "### Comport read error!");
        }
    }

    @Override
    public final Vector listPorts() {
        Vector<String> list = new Vector<String>();
        Enumeration portEnumeration = CommPortIdentifier.getPortIdentifiers();
        while (portEnumeration.hasMoreElements()) {
            CommPortIdentifier identifier = (CommPortIdentifier) portEnumeration.nextElement();
            // Parallel and other port types are left out.
            if (identifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                list.add(identifier.getName());
            }
        }
        return list;
    }
}
