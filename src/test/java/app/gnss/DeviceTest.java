/*
 * Drives DeviceManager end to end against Receiver, Caster and a MockWebServer for ephemeris. It
 * covers connection with and without permission, the session chosen for each model, and delivery
 * of NMEA, fixes and satellites. It also covers raw writes, rate commands, disconnection, NTRIP
 * login and corrections, and the ephemeris upload with its error paths. Each test connects through
 * Harness, then polls listener lists or Receiver and Caster state with await.
 */
package app.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDeviceConnection;

import com.lanlanix.device.Device;
import com.lanlanix.device.DeviceManager;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import stubs.Receiver;
import stubs.ShadowBDPJni;

public class DeviceTest extends Harness {

    @Test
    public void connectsAtOnceWithPermissionHeld() throws Exception {
        // With permission already held, this connect returns only after the info answer has
        // arrived, so the model can be checked at once.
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
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void unknownModelGetsNoSessionButGivesNmea() throws Exception {
        Device device = connect(new Receiver("BDP-9999", sample("nmea", "bdp1600.nmea")), true);
        // Waiting for three sentences gives the info answer time to be parsed, so the null checked
        // below is not just early.
        await(() -> nmea.size() > 2);
        assertNull(device.getDeviceInfo());
    }

    @Test
    public void deniedPermissionOrUnopenablePortLeavesNoDevice() throws Exception {
        assertNull(connect(receiver("BDP-2620"), false));
        assertNull(connect(new Receiver("BDP-2620", sample("nmea", "bdp2620.nmea")) {
            @Override
            public void open(UsbDeviceConnection connection) throws IOException {
                throw new IOException("busy");
            }
        }, true));
    }

    @Test
    public void eachSentenceReachesTheNmeaListenerOnce() throws Exception {
        connect(receiver("BDP-2620"));
        await(() -> nmea.size() >= 4);
        // Matching the first four log lines in order fails if a sentence is split, merged or
        // delivered twice.
        assertEquals(Files.readAllLines(sample("nmea", "bdp2620.nmea")), nmea.subList(0, 4));
    }

    @Test
    public void ggaGivesLocations() throws Exception {
        connect(receiver("BDP-1600"));
        await(() -> !locations.isEmpty());
        // GGA 3110.4567,N is 31 degrees 10.4567 minutes, which is 31.174278 degrees; 12128.9876,E
        // gives 121.483127 degrees.
        assertEquals(31 + 10.4567 / 60, locations.get(0).getLatitude(), 1e-6);
        assertEquals(121 + 28.9876 / 60, locations.get(0).getLongitude(), 1e-6);
        assertEquals(12.3, locations.get(0).getAltitude(), 1e-6);
    }

    @Test
    public void gsvCycleGivesSatellitesInView() throws Exception {
        connect(receiver("BDP-2620"));
        await(() -> !satellites.isEmpty());
        assertEquals(5, satellites.get(0).length);
        assertEquals(29, satellites.get(0)[4].getNumber());
        assertEquals(22, satellites.get(0)[4].getSignal());
    }

    @Test
    public void writeReachesTheReceiver() throws Exception {
        Receiver receiver = receiver("BDP-2620");
        // Receiver records only writes that are neither its info query nor its rate command, so
        // this sentence must arrive unchanged.
        connect(receiver).write("$PTEST,1\r\n".getBytes());
        assertEquals("$PTEST,1\r\n", receiver.written());
    }

    @Test
    public void rateCommandFollowsTheModel() throws Exception {
        for (String model : new String[]{"BDP-2620", "BDP-1600"}) {
            Receiver receiver = receiver(model);
            Device device = connect(receiver);
            device.set5Hz();
            // 5 Hz means a 200 ms interval and 1 Hz means 1000 ms. Receiver applies only its own
            // model's command form, so a wrong form leaves the rate as it was.
            assertEquals(200, receiver.rate);
            device.set1Hz();
            assertEquals(1000, receiver.rate);
        }
    }

    @Test
    public void disconnectClosesThePortAndTheCasterConnectionAndAnotherCanConnect() throws Exception {
        Receiver first = receiver("BDP-2620");
        Device device = connect(first);
        account(device, "pass");
        await(() -> caster.connected);
        device.disconnect();
        assertFalse(first.open);
        // The caster clears connected once the socket it serves closes, so this shows that
        // disconnect also ends the NTRIP connection.
        await(() -> !caster.connected);
        Receiver second = receiver("BDP-1600");
        connect(second);
        DeviceManager.disconnect();
        assertFalse(second.open);
        assertNull(DeviceManager.getInstance().getDevice());
    }

    @Test
    public void badChecksumReachesOnErrorAndNoListener() throws Exception {
        Path log = Files.createTempFile("bad", ".nmea");
        // This sentence carries a wrong checksum, so it must be reported on System.err and reach
        // neither the NMEA listener nor the location listener.
        Files.writeString(log, "$GPGGA,023000.00,3110.4567,N,12128.9876,E,1,08,1.1,12.3,M,8.1,M,,*00\n");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // System.err is swapped for a buffer to catch that report, and finally restores it even
        // when await times out.
        System.setErr(new PrintStream(printed, true));
        try {
            connect(new Receiver("BDP-1600", log));
            await(() -> printed.toString().contains("bad checksum: $GPGGA,023000.00"));
        } finally {
            System.setErr(err);
        }
        assertTrue(nmea.isEmpty() && locations.isEmpty());
    }

    public void awaitCorrections(Receiver receiver, String talker) throws InterruptedException {
        // Corrections count as delivered when the receiver's written bytes contain the whole block
        // and the caster has a GGA. The bytes are read as ISO-8859-1 so each byte maps to one
        // char.
        await(() -> receiver.written().contains(new String(caster.corrections, StandardCharsets.ISO_8859_1)) && !caster.gga.isEmpty());
        assertTrue(caster.gga.get(0).startsWith(talker));
    }

    @Test
    public void bdp2620AccountSetBeforeTheInfoSendsSampledGgaAndGetsCorrections() throws Exception {
        Receiver receiver = receiver("BDP-2620");
        Device device;
        synchronized (ShadowBDPJni.class) { // holds the parser: the device info comes after the account
            device = connect(receiver, true);
            account(device, "pass");
        }
        await(() -> device.getDeviceInfo() != null);
        device.set5Hz();
        awaitCorrections(receiver, "$GNGGA");
        Thread.sleep(2000);
        // Over two seconds at 5 Hz, the caster must get fewer than half as many GGA as there are
        // fixes, so the BDP-2620 session sends only some of them.
        assertTrue(caster.gga.size() * 2 < locations.size());
    }

    @Test
    public void bdp1600AccountSetAfterTheSessionSendsGgaAndGetsCorrections() throws Exception {
        Receiver receiver = receiver("BDP-1600");
        account(connect(receiver), "pass");
        awaitCorrections(receiver, "$GPGGA");
    }

    @Test
    public void wrongPasswordReachesTheErrorListener() throws Exception {
        Device device = connect(receiver("BDP-2620"));
        ((ProbeDevice) device).session.setErrorListener(errors::add);
        account(device, "wrong");
        await(() -> !errors.isEmpty());
        // The caster's 401 status line fails the ICY 200 OK check, and NtripWorker puts that line
        // into the exception message.
        assertTrue(errors.get(0).getMessage().contains("401"));
    }

    @Test
    public void ephemerisWithTimeAndPositionReachesTheReceiver() throws Exception {
        String hex = HexFormat.of().formatHex(Files.readAllBytes(sample("ephemeris", "ephemeris.bin")));
        server.enqueue(new MockResponse().setBody(hex));
        locate();
        Receiver receiver = receiver("BDP-2620");
        connect(receiver);
        await(() -> receiver.written().contains(hex));
        assertEquals("POST", server.takeRequest().getMethod());
        String[] eph = receiver.written().split(",", 4);
        assertEquals("$PBDP,EPH", eph[0] + "," + eph[1]);
        // Field three must be the current Unix time in seconds, within 5 s. The located position
        // follows with six, six and one decimals, ahead of the hex.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(eph[2]), 5);
        assertTrue(eph[3].startsWith("39.900000,116.400000,50.0," + hex));
    }

    @Test
    public void failingEphemerisServerGivesNetworkError() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        locate();
        Device device = connect(receiver("BDP-2620"));
        ((ProbeDevice) device).session.setErrorListener(errors::add);
        server.shutdown();
        await(() -> !errors.isEmpty());
        assertEquals("网络异常", errors.get(0).getMessage());
    }

    @Test
    public void errorStatusOrOddBodyGivesNetworkError() throws Exception {
        // A 500 status with an odd-length body must also give an error. Its headers are delayed
        // one second so the listener below is set in time.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("0A1").setHeadersDelay(1, TimeUnit.SECONDS));
        locate();
        ((ProbeDevice) connect(receiver("BDP-2620"))).session.setErrorListener(errors::add);
        await(() -> !errors.isEmpty());
    }

    @Test
    public void noLastKnownLocationPostsNothing() throws Exception {
        connect(receiver("BDP-2620"));
        await(() -> !nmea.isEmpty());
        // Without locate there is no last known location, so once NMEA flows no request may have
        // reached the server.
        assertEquals(0, server.getRequestCount());
    }
}
