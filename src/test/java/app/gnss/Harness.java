package app.gnss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.lanlanix.device.Device;
import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.bean.Satellite;
import com.lanlanix.device.bean.WLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.Receiver;

/**
 * What the tests and the example share: an app's part, played under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    public final Application context = RuntimeEnvironment.getApplication();
    public final List<String> nmea = new CopyOnWriteArrayList<>();
    public final List<WLocation> locations = new CopyOnWriteArrayList<>();
    public final List<Satellite[]> satellites = new CopyOnWriteArrayList<>();

    @Before
    public void forgetApplication() {
        DeviceManager.getInstance().appContext = null;
    }

    @After
    public void disconnect() {
        DeviceManager.disconnect();
    }

    public static Path sample(String name) {
        return Path.of("src/test/resources", name);
    }

    public static Receiver receiver(String model) throws IOException {
        return new Receiver(model, sample(model.replace("-", "").toLowerCase() + ".nmea"));
    }

    /** Asks for permission as an app does; the system then answers as granted says. */
    public Device connect(Receiver receiver, boolean granted) {
        DeviceManager.requestPermissionAndConnect(context, receiver);
        allow(receiver, granted);
        context.sendBroadcast(new Intent("com.lanlanix.device.GRANT_USB").setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
        return listen();
    }

    /** Connects with permission held and waits for the device info. */
    public Device connect(Receiver receiver) throws InterruptedException {
        allow(receiver, true);
        DeviceManager.requestPermissionAndConnect(context, receiver);
        Device device = listen();
        await(() -> device.getDeviceInfo() != null);
        return device;
    }

    public void allow(Receiver receiver, boolean granted) {
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(receiver.getDevice(), granted);
    }

    public Device listen() {
        Device device = DeviceManager.getInstance().getDevice();
        if (device != null) {
            device.setNMEAListener(nmea::add);
            device.setLocationListener(locations::add);
            device.setSatelliteListener(satellites::add);
        }
        return device;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
        }
    }
}
