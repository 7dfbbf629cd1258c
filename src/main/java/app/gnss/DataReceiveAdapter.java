/*
 * Receives callbacks from the native receiver layer and routes them to the ProbeDevice it was
 * built with. NMEA text, location and satellite updates go to the probe's listeners, outgoing
 * bytes go to its serial port, and device messages go to its session. The device-info callback is
 * where the session is created, chosen by model string, so message forwarding does nothing until
 * that callback has run.
 */
package app.gnss;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;
import com.lanlanix.device.listener.OnDataReceiveListener;

import java.io.IOException;

public class DataReceiveAdapter implements OnDataReceiveListener {

    public final ProbeDevice probe;

    public DataReceiveAdapter(ProbeDevice probe) {
        this.probe = probe;
    }

    @Override
    public void onNMEAReceiver(String line) {
        // One callback may carry several sentences joined by CRLF, and each one is forwarded
        // separately, so "A\r\nB" reaches the listener as "A" and then "B"; the array is empty
        // only when the text is made of CRLF pairs alone.
        String[] nmea = line.split("\r\n");
        if (nmea.length == 0) return;

        for (String item : nmea) {
            if (probe.nmeaListener != null) {
                probe.nmeaListener.onNMEAReceiver(item);
            }
        }
    }

    /**
     * 需要写入到接收机的数据，e.g. RTCM
     */
    @Override
    public void onOutputListener(byte[] data) {
        try {
            // Each write blocks for up to 3000 ms, and an IOException is only printed, so the data
            // is dropped.
            probe.channel.connection.port.write(data, 3000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取到设备信息，并决策如何使用
     */
    @Override
    public void onDeviceInfoReceiver(DeviceInfo deviceInfo) {
        // A model other than these two leaves any earlier session in place.
        if ("BDP-1600".equals(deviceInfo.getModel())) {
            //BDP-1600
            probe.session = new Bdp1600Session(deviceInfo);
        }

        if ("BDP-2620".equals(deviceInfo.getModel())) {
            //BDP-2620
            probe.session = new EphemerisSession(deviceInfo);
            // The stored account is applied here because ProbeDevice.setNtripAccount only reaches
            // a session that already exists.
            if (probe.ntripAccount != null) {
                probe.session.setNtripConfig(probe.ntripAccount);
            }
        }

        // The probe's location listener is pushed on every device-info callback, even when it is
        // null.
        if (probe.session != null) probe.session.setLocationListener(probe.locationListener);
    }

    /**
     * 定位结果
     */
    @Override
    public void onLocationChanged(WLocation location) {
        if (probe.locationListener != null) probe.locationListener.onLocationChanged(location);
    }

    /**
     * 来自接收机的消息
     * <p>
     *     可能是NMEA或厂商的自定义数据
     * </p>
     */
    @Override
    public void onMessageReceiver(DeviceMessage deviceMessage) {
        if (probe.session != null) probe.session.onDeviceMessage(deviceMessage);
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
    }

    /**
     * 卫星状态
     */
    @Override
    public void onSatelliteListener(Satellite[] satellites) {
        if (probe.satelliteListener != null) probe.satelliteListener.onSatelliteListener(satellites);
    }
}
