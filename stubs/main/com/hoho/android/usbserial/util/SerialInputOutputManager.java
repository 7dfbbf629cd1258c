// Stand-in for usb-serial-for-android's SerialInputOutputManager (no registry here serves that library).
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/** Reads the port on its own thread and hands each chunk to the listener until a read fails. */
public class SerialInputOutputManager extends Thread {

    public interface Listener {

        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private int readTimeout;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
        setDaemon(true);
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                int n = port.read(buffer, readTimeout);
                if (n > 0) listener.onNewData(Arrays.copyOf(buffer, n));
            }
        } catch (Exception e) {
            listener.onRunError(e);
        }
    }
}
