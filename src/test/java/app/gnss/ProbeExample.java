/*
 * Runs a whole session as an app would, for the model named by -Dmodel (BDP-2620 by default). It
 * queues an ephemeris answer, sets a last known location, connects with permission granted, adds
 * an NTRIP account, switches to 5 Hz, writes a test sentence, waits three seconds and disconnects.
 * It then prints what the listeners, the caster and the receiver collected.
 */
package app.gnss;

import com.lanlanix.device.Device;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;

import org.junit.Test;

import java.nio.file.Files;
import java.util.HexFormat;

import okhttp3.mockwebserver.MockResponse;

import stubs.Receiver;

/**
 * The example (see README), an app's part under Robolectric; surefire's patterns leave it out.
 */
public class ProbeExample extends Harness {

    @Test
    public void run() throws Exception {
        Receiver receiver = receiver(System.getProperty("model", "BDP-2620"));
        server.enqueue(new MockResponse().setBody(HexFormat.of().formatHex(Files.readAllBytes(sample("ephemeris", "ephemeris.bin")))));
        locate();

        Device device = connect(receiver, true);
        await(() -> device.getDeviceInfo() != null);
        Session session = ((ProbeDevice) device).session;
        System.out.println("device: " + device.getDeviceInfo().getModel() + ", " + session.getClass().getSimpleName());
        // This is set before the account because Bdp1600Session copies its listener onto the
        // account only inside setNtripConfig.
        session.setErrorListener(e -> System.out.println("error: " + e.getMessage()));
        account(device, "pass");
        device.set5Hz();
        device.write("$PTEST,hello\r\n".getBytes());
        Thread.sleep(3000);
        device.disconnect();

        nmea.forEach(line -> System.out.println("NMEA: " + line));
        for (WLocation fix : locations) {
            System.out.printf("location: %.6f, %.6f, %.1f m%n", fix.getLatitude(), fix.getLongitude(), fix.getAltitude());
        }
        for (Satellite[] inView : satellites) {
            for (Satellite s : inView) System.out.printf("satellite %d: %d°, %d°, %d dB%n", s.getNumber(), s.getElevation(), s.getAzimuth(), s.getSignal());
        }
        caster.gga.forEach(line -> System.out.println("caster got: " + line));
        // Bytes outside printable ASCII, such as correction data, print as dots.
        System.out.println("receiver: interval " + receiver.rate + " ms, open " + receiver.open + ", got "
                + receiver.written().replaceAll("[^ -~\\r\\n]", "."));
    }
}
