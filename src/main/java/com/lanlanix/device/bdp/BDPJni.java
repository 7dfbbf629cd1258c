/*
 * Declares only static native methods with no Java bodies, passing bytes, NMEA text, rates and
 * ephemeris values to native code and setting or removing a receive listener there.
 */
package com.lanlanix.device.bdp;

import com.lanlanix.device.listener.OnDataReceiveListener;

public class BDPJni {

    public static native void injectData(byte[] data);

    public static native void setDataReceiverListener(OnDataReceiveListener listener);

    public static native void removeListener();

    public static native void getDeviceInfo();

    public static native void sendDataToDevice(byte[] data);

    public static native void parseNMEA(String nmea);

    public static native void setUBXRate(int rate);

    public static native void setMXTRate(int rate);

    /**
     * Only update returns a value; every other method here is void.
     */
    public static native int update(String file, String fileext);

    public static native void setMXTEphemeris(byte[] bytes, long time, double latitude, double longitude, double altitude);

}
