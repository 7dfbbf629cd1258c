/*
 * Holds what every test shares: a Robolectric application, thread-safe lists that the device
 * listeners fill, a new Caster per test, and a MockWebServer whose URL becomes EphemerisSession's
 * static ephemeris address. connect plays an app's permission flow, listen attaches the listeners
 * to whatever device DeviceManager holds, and await polls a condition. After each test the static
 * DeviceManager.disconnect runs, so no device carries over into the next test.
 */
package app.gnss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lanlanix.device.Device;
import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import stubs.Caster;
import stubs.Receiver;

/**
 * What the tests and the example share: an app's part, played under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    public final Application context = RuntimeEnvironment.getApplication();
    /**
     * These are copy-on-write lists because listeners add from reader threads while the test
     * thread reads them.
     */
    public final List<String> nmea = new CopyOnWriteArrayList<>();
    public final List<WLocation> locations = new CopyOnWriteArrayList<>();
    public final List<Satellite[]> satellites = new CopyOnWriteArrayList<>();
    public final List<Exception> errors = new CopyOnWriteArrayList<>();
    public Caster caster;

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws IOException {
        // The DeviceManager singleton outlives each test instance, so its stored context is
        // cleared first.
        DeviceManager.getInstance().appContext = null;
        // A new caster per test, on its own port, expects mount point RTCM and the credentials
        // that account sends when given the right password.
        caster = new Caster("RTCM", "user", "pass", Files.readAllBytes(sample("rtcm", "corrections.rtcm")));
        EphemerisSession.ephemerisUrl = server.url("/api/index/getEphemeris").toString();
    }

    @After
    public void disconnect() {
        DeviceManager.disconnect();
    }

    /** An input: the file that the property names, else the sample. */
    public static Path sample(String property, String name) {
        // For example, sample("nmea", "bdp1600.nmea") gives src/test/resources/bdp1600.nmea unless
        // -Dnmea names another file.
        return Path.of(System.getProperty(property, "src/test/resources/" + name));
    }

    public static Receiver receiver(String model) throws IOException {
        // BDP-2620 becomes bdp2620.nmea; a set nmea property replaces the log for every model
        // alike.
        return new Receiver(model, sample("nmea", model.replace("-", "").toLowerCase() + ".nmea"));
    }

    public void account(Device device, String password) {
        device.setNtripAccount("127.0.0.1", caster.server.getLocalPort(), "user", password, "RTCM");
    }

    /** Asks for permission as an app does; the system then answers as granted says. */
    public Device connect(Receiver receiver, boolean granted) {
        DeviceManager.requestPermissionAndConnect(context, receiver);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(receiver.device, granted);
        // Plays the system's reply to the request as the GRANT_USB broadcast, after UsbManager's
        // shadow records the same permission.
        context.sendBroadcast(new Intent("com.lanlanix.device.GRANT_USB").setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Idling the main looper delivers the broadcast, so the connection attempt has run before
        // listen looks for the device.
        shadowOf(Looper.getMainLooper()).idle();
        return listen();
    }

    /** Connects with permission held and waits for the device info. */
    public Device connect(Receiver receiver) throws InterruptedException {
        // Permission is held before the request, so no broadcast is needed.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(receiver.device, true);
        DeviceManager.requestPermissionAndConnect(context, receiver);
        Device device = listen();
        await(() -> device.getDeviceInfo() != null);
        return device;
    }

    public Device listen() {
        // Returns null and attaches nothing when no device has connected.
        Device device = DeviceManager.getInstance().getDevice();
        if (device != null) {
            device.setNMEAListener(nmea::add);
            device.setLocationListener(locations::add);
            device.setSatelliteListener(satellites::add);
        }
        return device;
    }

    /** Gives Android a last known location, where the ephemeris request starts. */
    public void locate() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        here.setAltitude(50);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms and fails after 500 tries, about ten seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
        }
    }
}
