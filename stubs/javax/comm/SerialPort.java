// Stand-in for javax.comm.SerialPort of Sun's Java Communications API (served by no registry):
// the members JavaCommDriver calls, handed on to a gnu.io (nrjavaserial) port. The input stream
// returns -1 when no byte is waiting, so a reader that reads until -1 leaves the event again.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    public static final int DATABITS_8 = gnu.io.SerialPort.DATABITS_8;
    public static final int STOPBITS_1 = gnu.io.SerialPort.STOPBITS_1;
    public static final int PARITY_NONE = gnu.io.SerialPort.PARITY_NONE;

    private final gnu.io.SerialPort port;

    SerialPort(gnu.io.SerialPort port) {
        this.port = port;
    }

    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        final InputStream in = port.getInputStream();
        return new InputStream() {
            public int read() throws IOException {
                // The public javax.comm stream blocks for data or a receive timeout; this one
                // returns -1 as soon as nothing is waiting, though the line is still open.
                return in.available() > 0 ? in.read() : -1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                // With len 0 this returns -1, where InputStream's contract gives 0.
                int n = Math.min(in.available(), len);
                return n > 0 ? in.read(b, off, n) : -1;
            }

            public int available() throws IOException {
                return in.available();
            }

            public void close() throws IOException {
                in.close();
            }
        };
    }

    public void addEventListener(final SerialPortEventListener listener) throws Exception {
        final SerialPort self = this;
        port.addEventListener(new gnu.io.SerialPortEventListener() {
            public void serialEvent(gnu.io.SerialPortEvent e) {
                listener.serialEvent(new SerialPortEvent(self, e.getEventType()));
            }
        });
    }

    public void removeEventListener() {
        port.removeEventListener();
    }

    public void notifyOnDataAvailable(boolean on) {
        port.notifyOnDataAvailable(on);
    }

    public void notifyOnFramingError(boolean on) {
        port.notifyOnFramingError(on);
    }

    public void notifyOnOverrunError(boolean on) {
        port.notifyOnOverrunError(on);
    }

    public void notifyOnParityError(boolean on) {
        port.notifyOnParityError(on);
    }

    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws Exception {
        port.setSerialPortParams(baud, dataBits, stopBits, parity);
    }

    public void setOutputBufferSize(int size) {
        port.setOutputBufferSize(size);
    }

    public void setInputBufferSize(int size) {
        port.setInputBufferSize(size);
    }

    public void setRTS(boolean on) {
        port.setRTS(on);
    }

    public boolean isDTR() {
        return port.isDTR();
    }

    public int getBaudRate() {
        return port.getBaudRate();
    }

    public void close() {
        port.close();
    }

    public String getName() {
        return port.getName();
    }
}
