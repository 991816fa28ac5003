/*
 * Serial port driver built on the javax.comm API. The constructor loads and initializes the Win32
 * comm driver. open() finds the named serial port, opens it at the given baud with 8 data bits, no
 * parity and one stop bit, wraps its streams in buffers and registers this object for port events.
 * Incoming bytes arrive in serialEvent, which reads until the buffered stream returns -1 and hands
 * each byte as a char to every SerialListener; those listeners are also told when the port opens
 * and closes. The connected flag, set only after setup completes, gates sending, RTS, baud changes
 * and closing.
 */
package app.milerex;

import com.sun.comm.Win32Driver;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommDriver;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public final class JavaCommDriver extends SerialDriver implements SerialPortEventListener {
    private CommPortIdentifier portIdentifier;
    private SerialPort serialPort;
    private Enumeration portEnumeration;

    public JavaCommDriver() {
        try {
            System.setSecurityManager(null);
	        // The comm driver is created from its class and initialized by hand. A failure is only
	        // logged, and the object is still constructed.
	        Class clazz = Win32Driver.class;
	        CommDriver driver = (CommDriver)clazz.newInstance();
		    driver.initialize();
        } catch (Exception e) {
            App.statusLog.logException(e, "Init CommDriver failed!");
        }
    }

    @Override
    public final void open(String com, int baud) {
        App.statusLog.debug("Trying to open port: " + com);
        portName = com;
        // Every port is scanned and matched by exact name (for example "COM3"); only serial ports
        // are considered.
        portEnumeration = CommPortIdentifier.getPortIdentifiers();
        try {
            while (portEnumeration.hasMoreElements()) {
                portIdentifier = (CommPortIdentifier) portEnumeration.nextElement();
                if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    if (portIdentifier.getName().equals(com)) {
                        // "RP6Loader" is the owner name recorded for the port, and 2000 is the
                        // open timeout in milliseconds.
                        serialPort = (SerialPort) portIdentifier.open("RP6Loader", 2000);
                        outputStream = serialPort.getOutputStream();
                        bufferedOutput = new BufferedOutputStream(outputStream);
                        inputStream = serialPort.getInputStream();
                        bufferedInput = new BufferedInputStream(inputStream);
                        // Data-available and framing, overrun and parity error events are all
                        // routed to serialEvent below.
                        serialPort.addEventListener(this);
                        serialPort.notifyOnDataAvailable(true);
                        serialPort.notifyOnFramingError(true);
                        serialPort.notifyOnOverrunError(true);
                        serialPort.notifyOnParityError(true);
                        serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        serialPort.setOutputBufferSize(128);
                        serialPort.setInputBufferSize(128);
                        App.statusLog.print(portIdentifier.getName() + " open @" + baud + "-8n1", Color.green);
                        // Set only after the parameters are applied. This lets the catch block
                        // tell a port that opened but failed setup (connected still false) and
                        // release it.
                        connected = true;
                        for (SerialListener sl : (Vector<SerialListener>) listeners) {
                            sl.portOpened();
                        }
                        // This must come after connected is set, because setRts does nothing while
                        // unconnected. With App.invertReset, this call actually drives RTS high.
                        setRts(false);
                    }
                }
            }
            if (serialPort == null) {
                App.statusLog.print("Comport Open failed!", Color.RED);
                App.showError(App.messages.getString("error.couldNotOpenPort"), App.messages.getString("error.msgTitle"), 8);
            }
        } catch (Exception e) {
            App.showError(App.messages.getString("error.couldNotOpenPort2"), App.messages.getString("error.msgTitle"), 9);
            App.statusLog.logException(e, "Comport Open failed!");
            if (serialPort != null && !connected) {   // opened, but not set up: release it
                serialPort.close();
                serialPort = null;
            }
        }
    }

    @Override
    public final void setRts(boolean turnOn) {
	    if (isConnected()) {
	        // invertReset flips the level: setRts(true) with invertReset on sets RTS to false, and
	        // the reverse.
	        serialPort.setRTS(App.invertReset ? !turnOn : turnOn);
	    } 
    }

    @Override
    public final boolean isDtrSet() {
	    if (isConnected()) {
	        return serialPort.isDTR();
	    } else {
	        return false;
	    }
    }

    @Override
    public final void setBaudRate(int baud) {
	    if (isConnected()) {
	        try {
	            int old = serialPort.getBaudRate();
	            // Asking for the current rate logs it and changes nothing.
	            if (old == baud) {
		            App.statusLog.debug("Baudrate is set to: " + old);
	                return;
	            }
	            App.statusLog.debug("Set speed of port:" + portName);
	            // The speed is changed in place: closing and reopening the port from inside the
	            // event thread (where the bootloader switches speed) blocks and loses the events.
	            serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		        App.statusLog.debug("END");
	            App.statusLog.print("Change baudrate of " + serialPort.getName() + " from " + old + " to " + baud + " OK!", Color.green);
	        } catch (Exception e) {
	            App.statusLog.logException(e, "Comport change Baudrate failed!");
	        }
        }
    }

    @Override
    public final synchronized void sendText(String s) {
	    if (isConnected()) {
	        try {
	            // A null string or a missing stream is ignored silently. The text is written
	            // unbuffered, in the platform's default charset.
	            if (outputStream == null || s == null) {
		            return;
	            }
	            outputStream.write(s.getBytes());
	        } catch (Exception e) {
	            e.printStackTrace();
	            // A write failure closes the whole port, which notifies listeners through close().
	            close();
	        }
        }
    }

    @Override
    public final synchronized void sendByte(int i) {
	    if (isConnected()) {
	        try {
	            if (bufferedOutput == null) {
		            return;
	            }
	            // The byte stays in the buffer until flushOutput is called or the buffer fills.
	            bufferedOutput.write(i);
	        } catch (Exception e) {
	            e.printStackTrace();
	            close();
	        }
        }
    }

    @Override
    public final synchronized void flushOutput() {
	    if (isConnected()) {
	        try {
	            if (bufferedOutput == null) {
		            return;
	            }
	            // Unlike the send methods, a failed flush is only printed and the port stays open.
	            bufferedOutput.flush();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }
    }

    @Override
    public final void close() {
        App.statusLog.print("Comport: Try to close...", Color.yellow);
        if (serialPort != null) {
            try {
	            if (isConnected()) {
	                // The flush must come before connected is cleared, because flushOutput does
	                // nothing once isConnected is false.
	                flushOutput();
	                // Cleared before the streams close, so later send or RTS calls return without
	                // touching closed streams.
	                connected = false;
	                bufferedOutput.close();
	                bufferedInput.close();
	                serialPort.removeEventListener();
	                serialPort.close();
	                // Listeners hear portClosed only after the port itself is closed.
	                for (SerialListener sl : (Vector<SerialListener>) listeners) {
	                    sl.portClosed();
	                }
	                // Clearing the reference lets the next open() report failure through its null
	                // check if no port matches.
	                serialPort = null;
	                App.statusLog.print("Comport: Closed!", Color.green);
	            }
            } catch (Exception e) {
                App.statusLog.logException(e, "Comport: Closing failed!");
            }
        }
    }

    // SerialPortEventListener
    public final synchronized void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                // Each available byte is passed on individually. Reading continues until read
                // returns -1, which ends this event's loop.
                boolean done = false;
                while (!done) {
                    int i = 0;
                    try {
                        i = bufferedInput.read();
		                System.out.println("rd:" + i);
		                if (i != -1) {
		                    for (SerialListener sl : (Vector<SerialListener>) listeners) {
		                        sl.charReceived((char) i);
		                    }
		                } else {
			                done = true;
		                }
                    } catch (IOException e) {
                        App.showError(App.messages.getString("boot.error.comPortRead"), App.messages.getString("error.msgTitle"), 10);
                        App.statusLog.logSevere(e, "### Comport read error! Disconnected from target!");
                        App.statusLog.flush();
                        // A read IOException is treated as losing the target: an error is shown,
                        // the log is flushed and the application exits.
                        System.exit(0);
                    } catch (Exception e) {
                        // Any other exception is logged and the loop keeps reading.
                        App.statusLog.logException(e, "### Comport read error!");
                        App.statusLog.flush();
                    }
                }
                break;
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                System.out.println("RS232_BUFF_EMPTY");
                break;
            // the line events fall through to each other
            case SerialPortEvent.BI:
                System.out.println("<BI>");
            case SerialPortEvent.OE:
                System.out.println("<OE>");
            case SerialPortEvent.FE:
                System.out.println("<FE>");
            case SerialPortEvent.PE:
                System.out.println("<PE>");
            case SerialPortEvent.CD:
                System.out.println("<CD>");
            case SerialPortEvent.CTS:
                System.out.println("<CTS>");
            case SerialPortEvent.DSR:
                System.out.println("<DSR>");
            case SerialPortEvent.RI:
                System.out.println("<RI>");
                break;
            default:
                System.out.println("RS232_ERROR: " + event.getEventType());
        }
    }

    @Override
    public final Vector listPorts() {
        Vector<String> list = new Vector<String>();
        // Reuses the shared enumeration field and returns only serial port names; the vector is
        // empty when none are found.
        portEnumeration = CommPortIdentifier.getPortIdentifiers();
        if (portEnumeration != null) {
            while (portEnumeration.hasMoreElements()) {
                CommPortIdentifier identifier = (CommPortIdentifier) portEnumeration.nextElement();
                if (identifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    list.add(identifier.getName());
                }
            }
        }
        return list;
    }
}
