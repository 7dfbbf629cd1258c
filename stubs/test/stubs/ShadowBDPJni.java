/*
 * Stand-in for the receiver vendor's native parser, library BeiDouProbe (not to be had here): a
 * Robolectric shadow of BDPJni's natives that the project calls. Invented wire forms, as lines
 * "$BODY*HH\r\n" (HH: XOR of BODY): to the receiver PBDP,INFO (who are you?), PBDP,MXTRATE,ms
 * (BDP-2620) or PBDP,UBXRATE,ms (BDP-1600), PBDP,EPH,unixSeconds,lat,lon,alt,hexBytes, and RTCM as
 * it is; from it PBDP,INFO,model, then NMEA.
 */
package stubs;

import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;
import com.lanlanix.device.listener.OnDataReceiveListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

@Implements(BDPJni.class)
public class ShadowBDPJni {

    private static volatile OnDataReceiveListener listener;
    private static final StringBuilder buffer = new StringBuilder();
    private static final List<Satellite> inView = new ArrayList<>();

    public static String sentence(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X\r\n", body, sum);
    }

    @Resetter
    public static synchronized void reset() {
        listener = null;
        buffer.setLength(0);
        inView.clear();
    }

    @Implementation
    protected static synchronized void setDataReceiverListener(OnDataReceiveListener newListener) {
        reset();
        listener = newListener;
    }

    @Implementation
    protected static void removeListener() {
        reset();
    }

    @Implementation
    protected static synchronized void injectData(byte[] data) {
        if (listener == null) return;
        buffer.append(new String(data, StandardCharsets.ISO_8859_1));
        StringBuilder nmea = new StringBuilder();
        for (int end; (end = buffer.indexOf("\n")) >= 0; buffer.delete(0, end + 1)) {
            String line = buffer.substring(0, end).trim();
            int star = line.lastIndexOf('*');
            if (!line.startsWith("$") || star < 0) continue;
            String[] f = line.substring(1, star).split(",", -1);
            if (!line.equals(sentence(line.substring(1, star)).trim())) {
                listener.onError(new Exception("bad checksum: " + line));
            } else if (f[0].equals("PBDP") && f[1].equals("INFO")) {
                listener.onDeviceInfoReceiver(new DeviceInfo(f[2]));
            } else {
                nmea.append(line).append("\r\n");
                listener.onMessageReceiver(new DeviceMessage(1, line.getBytes()));
                if (f[0].endsWith("GGA") && !f[2].isEmpty()) {
                    listener.onLocationChanged(new WLocation(degrees(f[2], f[3]), degrees(f[4], f[5]), Double.parseDouble(f[9])));
                } else if (f[0].endsWith("GSV")) {
                    if (f[2].equals("1")) inView.clear();
                    for (int i = 4; i + 3 < f.length; i += 4) {
                        inView.add(new Satellite(number(f[i]), number(f[i + 1]), number(f[i + 2]), number(f[i + 3])));
                    }
                    if (f[2].equals(f[1])) listener.onSatelliteListener(inView.toArray(new Satellite[0]));
                }
            }
        }
        if (nmea.length() > 0) listener.onNMEAReceiver(nmea.toString());
    }

    private static double degrees(String value, String hemisphere) {
        double ddmm = Double.parseDouble(value), degrees = (int) (ddmm / 100) + ddmm % 100 / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -degrees : degrees;
    }

    private static int number(String value) {
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static void output(String body) {
        sendDataToDevice(sentence(body).getBytes());
    }

    @Implementation
    protected static void getDeviceInfo() {
        output("PBDP,INFO");
    }

    @Implementation
    protected static void sendDataToDevice(byte[] data) {
        OnDataReceiveListener current = listener;
        if (current != null) current.onOutputListener(data);
    }

    @Implementation
    protected static void setMXTRate(int rate) {
        output("PBDP,MXTRATE," + rate);
    }

    @Implementation
    protected static void setUBXRate(int rate) {
        output("PBDP,UBXRATE," + rate);
    }

    @Implementation
    protected static void setMXTEphemeris(byte[] bytes, long time, double latitude, double longitude, double altitude) {
        output(String.format(Locale.ROOT, "PBDP,EPH,%d,%.6f,%.6f,%.1f,%s", time, latitude, longitude, altitude,
                HexFormat.of().formatHex(bytes)));
    }
}
