package app.milerex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Holder of one serial port. Subclasses bind it to a native library; received bytes go to every
 * registered SerialListener. The short names at the end are the ones the callers use.
 */
public abstract class SerialDriver {
    protected String portName;
    protected OutputStream outputStream;
    protected BufferedOutputStream bufferedOutput;
    protected InputStream inputStream;
    protected BufferedInputStream bufferedInput;
    protected boolean connected = false;
    protected Vector listeners = new Vector();

    public boolean isConnected() {
        return connected;
    }

    public abstract void open(String port, int baud);

    public abstract void close();

    /** @param baud the speed in bit/s */
    public abstract void setBaudRate(int baud);

    public abstract void setRts(boolean on);

    public abstract boolean isDtrSet();

    public abstract void sendText(String s);

    public abstract void sendByte(int b);

    public abstract void flushOutput();

    public abstract Vector listPorts();

    public boolean isOpen() { return connected; }

    public void write(int b) { sendByte(b & 0xFF); }

    public void flush() { flushOutput(); }

    public void writeString(String s) { sendText(s); }

    public void setReset(boolean on) { setRts(on); }

    public void setResetPin(boolean on) { setReset(on); }

    public void setResetLine(boolean on) { setReset(on); }

    public synchronized void addListener(SerialListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }

    public void addSerialListener(SerialListener l) { addListener(l); }

    public synchronized void removeListener(SerialListener l) { listeners.remove(l); }

    public boolean reconnect() { if (!isOpen() && portName != null) open(portName, App.lowBaud); return isOpen(); }

    public void send(String s) { writeString(s); }

    public void connect(int b) { write(b); }

    public void readDeviceInfo() { flush(); }

    /** A copy of the listeners, so they can be called while others add or remove. */
    protected synchronized SerialListener[] listenerSnapshot() {
        return (SerialListener[]) listeners.toArray(new SerialListener[0]);
    }
}
