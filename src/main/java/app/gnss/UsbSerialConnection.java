/*
 * Wraps an open USB serial port and starts a background reader in the constructor. The reader
 * passes every received chunk to BDPJni.injectData with a 500 ms read timeout, and read errors are
 * only printed.
 */
package app.gnss;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.lanlanix.device.bdp.BDPJni;

public class UsbSerialConnection implements SerialInputOutputManager.Listener {

    public UsbSerialPort port;

    public UsbSerialConnection(UsbSerialPort port) {
        this.port = port;
        // The reader uses its own anonymous listener, and both of its callbacks behave the same as
        // this class's own methods.
        SerialInputOutputManager inputOutputManager = new SerialInputOutputManager(port, new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                BDPJni.injectData(data);
            }

            @Override
            public void onRunError(Exception e) {
                e.printStackTrace();
            }
        });
        inputOutputManager.setReadTimeout(500);
        // Because the reader starts here, data reaches the native layer as soon as the object
        // exists.
        inputOutputManager.start();
    }

    @Override
    public void onNewData(byte[] data) {
        BDPJni.injectData(data);
    }

    @Override
    public void onRunError(Exception e) {
        e.printStackTrace();
    }
}
