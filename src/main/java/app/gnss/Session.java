package app.gnss;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.listener.LocationListener;
import com.lanlanix.device.listener.OnErrorListener;

/**
 * Model-specific behaviour of a connected receiver.
 */
public interface Session {

    DeviceInfo getDeviceInfo();

    void onDeviceMessage(DeviceMessage message);

    void setNtripConfig(NtripAccount ntripConfig);

    void release();

    void setRate(int rate);

    void setErrorListener(OnErrorListener errorListener);

    /** Fixes reach the app through DataReceiveAdapter.onLocationChanged, so a session keeps none. */
    default void setLocationListener(LocationListener locationListener) {
    }
}
