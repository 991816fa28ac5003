// Stand-in for javax.comm.SerialPortEventListener of Sun's Java Communications API (served by no
// registry): only the member JavaCommDriver implements.
package javax.comm;

public interface SerialPortEventListener extends java.util.EventListener {
    void serialEvent(SerialPortEvent event);
}
