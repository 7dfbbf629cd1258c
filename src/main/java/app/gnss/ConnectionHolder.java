package app.gnss;

/**
 * Holds the open serial connection of a ProbeDevice.
 */
public class ConnectionHolder {

    public UsbSerialConnection connection;
}
