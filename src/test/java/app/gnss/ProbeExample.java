package app.gnss;

import com.lanlanix.device.Device;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;

import org.junit.Test;

import java.nio.file.Path;

import stubs.Receiver;

/**
 * The example: an app's part, run under Robolectric (the host); not a test, surefire's patterns
 * leave it out. mvn test -Dtest=ProbeExample [-Dmodel=BDP-1600] [-Dnmea=log.nmea]
 */
public class ProbeExample extends Harness {

    @Test
    public void run() throws Exception {
        String model = System.getProperty("model", "BDP-2620");
        String log = System.getProperty("nmea");
        Receiver receiver = log == null ? receiver(model) : new Receiver(model, Path.of(log));

        Device device = connect(receiver, true);
        await(() -> device.getDeviceInfo() != null);
        Session session = ((ProbeDevice) device).session;
        System.out.println("device: " + device.getDeviceInfo().getModel() + ", " + session.getClass().getSimpleName());
        session.setErrorListener(e -> System.out.println("error: " + e.getMessage()));
        device.set5Hz();
        device.write("$PTEST,hello\r\n".getBytes());
        Thread.sleep(3000);
        device.disconnect();

        nmea.forEach(line -> System.out.println("NMEA: " + line));
        for (WLocation fix : locations) {
            System.out.printf("location: %.6f, %.6f, %.1f m%n", fix.getLatitude(), fix.getLongitude(), fix.getAltitude());
        }
        for (Satellite[] inView : satellites) {
            StringBuilder line = new StringBuilder("satellites:");
            for (Satellite s : inView) line.append(String.format(" %d(%d°,%d°,%d dB)", s.getNumber(), s.getElevation(), s.getAzimuth(), s.getSignal()));
            System.out.println(line);
        }
        System.out.println("receiver: interval " + receiver.rate + " ms, open " + receiver.open + ", got " + receiver.written());
    }
}
