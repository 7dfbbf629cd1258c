// Stand-in for usb-serial-for-android's UsbSerialPort (no registry here serves that library).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    void open(UsbDeviceConnection connection) throws IOException;

    void setDTR(boolean value) throws IOException;

    /** Returns the number of bytes read, 0 when the timeout passes; throws once the port is closed. */
    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void close() throws IOException;
}
