package app.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDeviceConnection;

import com.lanlanix.device.Device;
import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.bean.WLocation;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stubs.Receiver;

public class DeviceTest extends Harness {

    @Test
    public void connectsAtOnceWithPermissionHeld() throws Exception {
        Device device = connect(receiver("BDP-2620"));
        assertEquals("BDP-2620", device.getDeviceInfo().getModel());
        assertTrue(((ProbeDevice) device).session instanceof EphemerisSession);
    }

    @Test
    public void grantedPermissionConnectsTheModelsSession() throws Exception {
        Device device = connect(receiver("BDP-1600"), true);
        await(() -> device.getDeviceInfo() != null);
        assertEquals("BDP-1600", device.getDeviceInfo().getModel());
        assertTrue(((ProbeDevice) device).session instanceof Bdp1600Session);
    }

    @Test
    public void deniedPermissionOrUnopenablePortLeavesNoDevice() throws Exception {
        assertNull(connect(receiver("BDP-2620"), false));
        Receiver busy = new Receiver("BDP-2620", sample("bdp2620.nmea")) {
            @Override
            public void open(UsbDeviceConnection connection) throws IOException {
                throw new IOException("busy");
            }
        };
        assertNull(connect(busy, true));
    }

    @Test
    public void eachSentenceReachesTheNmeaListenerOnce() throws Exception {
        connect(receiver("BDP-2620"));
        await(() -> nmea.size() >= 8);
        List<String> log = Files.readAllLines(sample("bdp2620.nmea"));
        int first = log.indexOf(nmea.get(0));
        for (int i = 0; i < 8; i++) assertEquals(log.get((first + i) % log.size()), nmea.get(i));
    }

    @Test
    public void ggaGivesLocations() throws Exception {
        connect(receiver("BDP-1600"));
        await(() -> !locations.isEmpty());
        WLocation fix = locations.get(0);
        assertEquals(31 + 10.4567 / 60, fix.getLatitude(), 1e-3);
        assertEquals(121 + 28.9876 / 60, fix.getLongitude(), 1e-3);
        assertEquals(12.3, fix.getAltitude(), 0.2);
    }

    @Test
    public void gsvCycleGivesSatellitesInView() throws Exception {
        connect(receiver("BDP-2620"));
        await(() -> satellites.size() >= 2);
        int gps = satellites.get(0).length == 5 ? 0 : 1;
        assertEquals(5, satellites.get(gps).length);
        assertEquals(29, satellites.get(gps)[4].getNumber());
        assertEquals(44, satellites.get(1 - gps)[1].getSignal());
    }

    @Test
    public void writeReachesTheReceiver() throws Exception {
        Receiver receiver = receiver("BDP-2620");
        connect(receiver).write("$PTEST,1\r\n".getBytes());
        assertEquals("$PTEST,1\r\n", receiver.written());
    }

    @Test
    public void rateCommandFollowsTheModel() throws Exception {
        for (String model : new String[]{"BDP-2620", "BDP-1600"}) {
            Receiver receiver = receiver(model);
            Device device = connect(receiver);
            device.set5Hz();
            assertEquals(200, receiver.rate);
            device.set1Hz();
            assertEquals(1000, receiver.rate);
        }
    }

    @Test
    public void disconnectClosesThePortAndAnotherCanConnect() throws Exception {
        Receiver first = receiver("BDP-2620");
        connect(first).disconnect();
        assertFalse(first.open);
        Receiver second = receiver("BDP-1600");
        connect(second);
        DeviceManager.disconnect();
        assertFalse(second.open);
        assertNull(DeviceManager.getInstance().getDevice());
    }

    @Test
    public void badChecksumReachesOnErrorAndNoListener() throws Exception {
        String bad = "$GPGGA,023000.00,3110.4567,N,12128.9876,E,1,08,1.1,12.3,M,8.1,M,,*00";
        Path log = Files.createTempFile("bad", ".nmea");
        Files.write(log, List.of(bad));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(printed, true));
        try {
            connect(new Receiver("BDP-1600", log));
            await(() -> printed.toString().contains("bad checksum: " + bad));
        } finally {
            System.setErr(err);
        }
        assertTrue(nmea.isEmpty());
        assertTrue(locations.isEmpty());
    }
}
