/*
 * A single interface for all parser output: one implementation gets lines, bytes to pass on, model
 * info, fixes, typed messages, satellite arrays and exceptions.
 */
package com.lanlanix.device.listener;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;

/**
 * Callbacks of the native parser.
 */
public interface OnDataReceiveListener {

    void onNMEAReceiver(String line);

    void onOutputListener(byte[] data);

    void onDeviceInfoReceiver(DeviceInfo deviceInfo);

    void onLocationChanged(WLocation location);

    void onMessageReceiver(DeviceMessage deviceMessage);

    void onError(Exception e);

    void onSatelliteListener(Satellite[] satellites);
}
