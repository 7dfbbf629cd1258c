/*
 * Stand-in for a receiver (a device): a UsbSerialDriver whose one UsbSerialPort is itself. From the
 * moment the port opens it plays its NMEA log, one epoch (a GGA and what follows it) per interval,
 * it answers the info query with its model, obeys a rate command in its model's form (wire forms in
 * ShadowBDPJni) and keeps everything else written to it.
 */
package stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Receiver implements UsbSerialDriver, UsbSerialPort {

    private static int devices;

    public final String model;
    public final UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
    public volatile int rate = 1000;
    public volatile boolean open;

    private final String rateCommand;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final String[] epochs;
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    private int played;

    public Receiver(String model, Path log) throws IOException {
        this.model = model;
        rateCommand = model.equals("BDP-2620") ? "$PBDP,MXTRATE," : "$PBDP,UBXRATE,";
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/" + ++devices);
        epochs = Files.readString(log).replaceAll("\r?\n", "\r\n").split("(?=\\$..GGA,)");
    }

    public String written() {
        return written.toString(StandardCharsets.ISO_8859_1);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return List.of(this);
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        open = true;
    }

    @Override
    public void setDTR(boolean value) {
    }

    /** Gives an answer as soon as there is one, else the next epoch once the interval has passed. */
    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        byte[] chunk;
        try {
            chunk = answers.poll(rate, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (!open) throw new IOException("port closed");
        if (chunk == null) chunk = epochs[played++ % epochs.length].getBytes();
        System.arraycopy(chunk, 0, dest, 0, chunk.length);
        return chunk.length;
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
        if (!open) throw new IOException("port closed");
        String text = new String(src, StandardCharsets.ISO_8859_1);
        if (text.equals(ShadowBDPJni.sentence("PBDP,INFO"))) {
            answers.add(ShadowBDPJni.sentence("PBDP,INFO," + model).getBytes());
        } else if (text.startsWith(rateCommand)) {
            rate = Integer.parseInt(text.substring(rateCommand.length(), text.indexOf('*')));
        } else {
            written.writeBytes(src);
        }
    }

    @Override
    public void close() {
        open = false;
    }
}
