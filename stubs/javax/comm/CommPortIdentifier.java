// Stand-in for javax.comm.CommPortIdentifier of Sun's Java Communications API (served by no
// registry): the members JavaCommDriver calls, handed on to gnu.io (nrjavaserial).
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = gnu.io.CommPortIdentifier.PORT_SERIAL;

    private final gnu.io.CommPortIdentifier id;

    private CommPortIdentifier(gnu.io.CommPortIdentifier id) {
        this.id = id;
    }

    public static Enumeration getPortIdentifiers() {
        Vector list = new Vector();
        Enumeration e = gnu.io.CommPortIdentifier.getPortIdentifiers();
        while (e.hasMoreElements()) {
            list.add(new CommPortIdentifier((gnu.io.CommPortIdentifier) e.nextElement()));
        }
        return list.elements();
    }

    public int getPortType() {
        return id.getPortType();
    }

    public String getName() {
        return id.getName();
    }

    public SerialPort open(String appName, int timeout) throws Exception {
        gnu.io.SerialPort port = (gnu.io.SerialPort) id.open(appName, timeout);
        // bytes that came in while the port was closed belong to nobody: dropped until the line is quiet
        for (int i = 0; i < 40 && port.getInputStream().available() > 0; i++) {
            port.getInputStream().skip(port.getInputStream().available());
            Thread.sleep(50);
        }
        return new SerialPort(port);
    }
}
