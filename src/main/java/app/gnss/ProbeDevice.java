/*
 * Holds the state of one connected receiver: its serial channel, the NTRIP account, the
 * model-specific session and the listener callbacks that DataReceiveAdapter reads. Rate changes
 * and NTRIP setup are passed to the session when one exists. Without a session, a rate change is
 * ignored and the account is only stored, and the adapter applies it once a BDP-2620 session is
 * created.
 */
package app.gnss;

import com.lanlanix.device.Device;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.LocationListener;
import com.lanlanix.device.listener.NMEAListener;
import com.lanlanix.device.listener.SatelliteListener;

import java.io.IOException;

public class ProbeDevice implements Device {

    public ConnectionHolder channel;

    /**
     * 配置
     */
    public NtripAccount ntripAccount;

    /**
     * 模块行为
     */
    public Session session;

    /**
     * 事件监听
     */
    public LocationListener locationListener;
    public SatelliteListener satelliteListener;
    public NMEAListener nmeaListener;


    public ProbeDevice(ConnectionHolder connectionHolder) {
        this.channel = connectionHolder;
    }


    @Override
    public void write(byte[] data) {
        try {
            // The write blocks for up to 3000 ms, and a failure is only printed.
            channel.connection.port.write(data, 3000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setNtripAccount(String ip, int port, String account, String password, String mountPoint) {
        NtripAccount ntripAccount = new NtripAccount(ip, port, account, password, mountPoint);
        if (session != null) {
            session.setNtripConfig(ntripAccount);
        }
        // The account is stored even when there is no session, so that a session created later
        // from device info can pick it up.
        this.ntripAccount = ntripAccount;
    }

    @Override
    public void set5Hz() {
        if (session != null) {
            // 200 ms between fixes gives 5 fixes per second; set1Hz passes 1000 for one per
            // second.
            session.setRate(200);
        }
    }

    @Override
    public void set1Hz() {
        if (session != null) {
            session.setRate(1000);
        }
    }

    @Override
    public void disconnect() {
        // The steps run in order: close the port, release the session, drop the channel, then
        // remove the native listener. If close throws, all later steps are skipped. A second call
        // finds no channel and does nothing.
        if (channel == null) return;
        try {
            // The port field is cleared even when it was already null, so close is never called
            // twice on the same port object.
            if (channel.connection.port != null) {
                channel.connection.port.close();
            }
            channel.connection.port = null;
            if (session != null) {
                session.release();
            }
            this.channel = null;
            BDPJni.removeListener();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // Returns null until a device-info callback has created a session, and also for models
        // that get no session.
        return session == null ? null : session.getDeviceInfo();
    }

    @Override
    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
        // The listener is also forwarded to an existing session; a session created later receives
        // it from the adapter.
        if (session != null) session.setLocationListener(locationListener);
    }

    @Override
    public void setNMEAListener(NMEAListener nmeaListener) {
        this.nmeaListener = nmeaListener;
    }

    @Override
    public void setSatelliteListener(SatelliteListener satelliteListener) {
        this.satelliteListener = satelliteListener;
    }

}
