/*
 * Routes a receiver's GGA to an NTRIP caster and the caster's corrections back to the receiver.
 * Type 1 messages that start as a GPS or GNSS GGA go onto the account's queue. setNtripConfig
 * starts an NtripWorker that sends that queue and passes each received chunk to
 * BDPJni.sendDataToDevice. Nothing is queued before an account is set.
 */
package app.gnss;

import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.listener.OnErrorListener;

/**
 * Session used for BDP-1600 receivers: every GGA goes to the NTRIP account's queue.
 */
public class Bdp1600Session implements Session {

    public DeviceInfo deviceInfo;

    public NtripAccount ntripConfig;

    public OnErrorListener errorListener;

    public Bdp1600Session(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void onDeviceMessage(DeviceMessage message) {
        if (ntripConfig == null || message.getType() != 1) return;
        String nmea = new String(message.getMessage());
        if (nmea.startsWith("$GNGGA") || nmea.startsWith("$GPGGA")) {
            ntripConfig.ggaQueue.add(nmea);
        }
    }

    @Override
    public void setNtripConfig(NtripAccount ntripConfig) {
        if (ntripConfig == null) return;
        // Closing the old account clears its socket, so the old worker's loop ends and only the
        // new worker keeps running.
        if (this.ntripConfig != null) {
            this.ntripConfig.close();
        }
        // Only a listener set before this call reaches the worker; a later setErrorListener
        // changes just the session's own field.
        if (errorListener != null) ntripConfig.errorListener = errorListener;
        this.ntripConfig = ntripConfig;
        ntripConfig.dataHandler = BDPJni::sendDataToDevice;
        new NtripWorker(ntripConfig).start();
    }

    @Override
    public void release() {
        if (ntripConfig != null) {
            ntripConfig.close();
        }
        errorListener = null;
        deviceInfo = null;
    }

    @Override
    public void setRate(int rate) {
        BDPJni.setUBXRate(rate);
    }

    @Override
    public void setErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }
}
