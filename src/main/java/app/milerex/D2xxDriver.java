package app.milerex;

/**
 * Serial transport for FTDI adapters through the JD2XX binding of FTDI's D2XX library. The native
 * library is loaded first; where it is missing the constructor throws UnsatisfiedLinkError and App
 * falls back to RXTX (error 43). With the library present the port is driven as RxtxDriver does.
 */
public final class D2xxDriver extends SerialDriver {
    private final RxtxDriver port;

    public D2xxDriver() {
        System.loadLibrary("JD2XX");
        port = new RxtxDriver();
        listeners = port.listeners;
    }

    @Override
    public final boolean isConnected() { return port.isConnected(); }

    @Override
    public final boolean isOpen() { return port.isOpen(); }

    @Override
    public final void open(String com, int baud) { portName = com; port.open(com, baud); }

    @Override
    public final void close() { port.close(); }

    @Override
    public final void setBaudRate(int baud) { port.setBaudRate(baud); }

    @Override
    public final void setRts(boolean on) { port.setRts(on); }

    @Override
    public final boolean isDtrSet() { return port.isDtrSet(); }

    @Override
    public final void sendText(String s) { port.sendText(s); }

    @Override
    public final void sendByte(int b) { port.sendByte(b); }

    @Override
    public final void flushOutput() { port.flushOutput(); }

    @Override
    public final java.util.Vector listPorts() { return port.listPorts(); }
}
