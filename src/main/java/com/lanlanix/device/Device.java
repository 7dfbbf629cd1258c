/*
 * The handle through which apps drive a connected receiver: they write raw bytes, set an NTRIP
 * account and a 5 Hz or 1 Hz rate, register listeners for sentences, fixes and satellites, and
 * disconnect it.
 */
package com.lanlanix.device;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.LocationListener;
import com.lanlanix.device.listener.NMEAListener;
import com.lanlanix.device.listener.SatelliteListener;

/**
 * A connected receiver, as apps drive it.
 */
public interface Device {

    void write(byte[] data);

    void setNtripAccount(String ip, int port, String account, String password, String mountPoint);

    void set5Hz();

    void set1Hz();

    void disconnect();

    DeviceInfo getDeviceInfo();

    void setLocationListener(LocationListener locationListener);

    void setNMEAListener(NMEAListener nmeaListener);

    void setSatelliteListener(SatelliteListener satelliteListener);
}
