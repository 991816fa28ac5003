// Stand-in for javax.comm.SerialPortEvent of Sun's Java Communications API (served by no
// registry): the event type and its constants, taken over from gnu.io (nrjavaserial).
package javax.comm;

public class SerialPortEvent extends java.util.EventObject {
    public static final int DATA_AVAILABLE = gnu.io.SerialPortEvent.DATA_AVAILABLE;
    public static final int OUTPUT_BUFFER_EMPTY = gnu.io.SerialPortEvent.OUTPUT_BUFFER_EMPTY;
    public static final int BI = gnu.io.SerialPortEvent.BI;
    public static final int OE = gnu.io.SerialPortEvent.OE;
    public static final int FE = gnu.io.SerialPortEvent.FE;
    public static final int PE = gnu.io.SerialPortEvent.PE;
    public static final int CD = gnu.io.SerialPortEvent.CD;
    public static final int CTS = gnu.io.SerialPortEvent.CTS;
    public static final int DSR = gnu.io.SerialPortEvent.DSR;
    public static final int RI = gnu.io.SerialPortEvent.RI;

    private final int eventType;

    public SerialPortEvent(SerialPort source, int eventType) {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
