/*
 * Process-wide singleton that owns the current receiver and the application context.
 * requestPermissionAndConnect connects directly, or first waits for the system USB permission
 * reply through a one-shot broadcast receiver. connectDevice tears down any current device, opens
 * the driver's first port, wraps it in a UsbSerialConnection and builds a ProbeDevice. It then
 * registers a DataReceiveAdapter with the native layer and asks the receiver for its info. The new
 * device, or null on failure, becomes the current one.
 */
package com.lanlanix.device;

import app.gnss.ConnectionHolder;
import app.gnss.DataReceiveAdapter;
import app.gnss.ProbeDevice;
import app.gnss.UsbSerialConnection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.listener.OnUSBPermissionListener;

public class DeviceManager {


    static {
        // The native library is loaded once, when DeviceManager is first initialised.
        System.loadLibrary("BeiDouProbe");
    }

    public Context appContext;

    public Device device;


    public static DeviceManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The instance is created on the first getInstance call through class initialisation, which
     * the JVM runs once in a thread-safe way.
     */
    public static class InstanceHolder {
        public static final DeviceManager instance = new DeviceManager();
    }


    public void setContext(Context context) {
        // The application context is stored instead of the caller's context; EphemerisSession
        // reads it through getContext.
        this.appContext = context.getApplicationContext();
    }

    public Context getContext() {
        return this.appContext;
    }

    public Device getDevice() {
        return device;
    }

    public static void requestPermissionAndConnect(Context context, UsbSerialDriver usbSerialDriver) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        boolean hasPermission = usbManager.hasPermission(usbSerialDriver.getDevice());
        if (hasPermission) {
            connectDevice(context, usbSerialDriver);
        } else {
            requestPermission(context, usbSerialDriver, new OnUSBPermissionListener() {
                @Override
                public void onPermissionReceiver(boolean havePermission) {
                    if (havePermission) connectDevice(context, usbSerialDriver);
                }
            });
        }
    }

    public static Device connectDevice(Context context, UsbSerialDriver usbSerialDriver) {
        // Any previous device is disconnected first, so at most one device is kept as current.
        disconnect();
        if (DeviceManager.getInstance().getContext() == null) {
            DeviceManager.getInstance().setContext(context.getApplicationContext());
        }

        ProbeDevice probe = null;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ConnectionHolder channel = null;
        UsbSerialPort port = null;
        try {
            UsbDeviceConnection connection = usbManager.openDevice(usbSerialDriver.getDevice());
            // Only the driver's first port is used. An empty port list throws here, and that
            // exception is caught below like any open failure.
            port = usbSerialDriver.getPorts().get(0);
            port.open(connection);
            port.setDTR(true);

            channel = new ConnectionHolder();
            channel.connection = new UsbSerialConnection(port);


        } catch (Exception e) {
            e.printStackTrace();
            channel = null;
            // Closing the port also closes its USB connection.
            try {
                if (port != null) port.close();
            } catch (Exception ignored) {
            }
        }

        if (channel != null) {
            probe = new ProbeDevice(channel);
            //注册数据处理监听器
            BDPJni.setDataReceiverListener(new DataReceiveAdapter(probe));
            //查询接收机信息
            BDPJni.getDeviceInfo();
        }
        // On failure probe is still null, so the current device is cleared and null is returned.
        DeviceManager.getInstance().device = probe;
        return probe;
    }

    public static void disconnect() {
        Device current = DeviceManager.getInstance().getDevice();
        if (current != null) {
            current.disconnect();
            DeviceManager.getInstance().device = null;
        }
    }

    public static void requestPermission(Context context, UsbSerialDriver usbSerialDriver, OnUSBPermissionListener listener) {
        IntentFilter filter = new IntentFilter();
        String action = "com.lanlanix.device.GRANT_USB";
        filter.addAction(action);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself on the first matching broadcast. Permission
                // counts as granted only if the intent says so and UsbManager confirms it.
                if (action.equals(intent.getAction()) && listener != null) {
                    context.unregisterReceiver(this);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            && usbManager.hasPermission(usbSerialDriver.getDevice());
                    listener.onPermissionReceiver(granted);
                }
            }
        }, filter);
        // The intent is limited to this app's package, so the broadcast reaches the receiver
        // registered above.
        Intent permissionIntent = new Intent(action).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, 0);
        usbManager.requestPermission(usbSerialDriver.getDevice(), pendingIntent);
    }
}
