/*
 * Session that the adapter creates for the BDP-2620 model. On construction it downloads ephemeris
 * data for the phone's last known position and passes it to the native layer. Once an NTRIP
 * account is set, GGA sentences from the receiver are pushed into an Rx stream, sampled to at most
 * one per second, and queued on the account for the NTRIP worker. setNtripConfig must run before
 * any GGA is forwarded, because startStreaming installs the emitter. release disposes the stream
 * and closes the account.
 */
package app.gnss;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.listener.OnErrorListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

public class EphemerisSession implements Session {

    public DeviceInfo deviceInfo;

    /**
     * 当前NTRIP连接
     */
    public NtripAccount ntripConfig;

    /**
     * Subscription to the sampled GGA stream; startStreaming disposes it and replaces it each time
     * it runs.
     */
    public Disposable sampleDisposable;

    /**
     * Set when the Rx stream is subscribed; onDeviceMessage pushes GGA sentences through it.
     */
    public ObservableEmitter<String> emitter;


    public OnErrorListener errorListener;

    /**
     * 星历服务地址
     */
    public static String ephemerisUrl = "https://gnss-service.example/api/index/getEphemeris";

    public EphemerisSession(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        // If neither the GPS nor the network provider is enabled with a last known fix, nothing is
        // fetched and no error is reported.
        fetchEphemeris();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 接收到接收机的message，e.g. NMEA
     */
    @Override
    public void onDeviceMessage(DeviceMessage message) {
        // Messages are ignored until an NTRIP account is set, because the GGA sentences would have
        // no destination.
        if (ntripConfig == null) return;

        if (message.getType() == 1) {
            //类型 1-NMEA
            String nmea = new String(message.getMessage());
            if (TextUtils.isEmpty(nmea)) return;

            if (emitter != null) {
                //发送Ntrip服务器GGA信息
                if (nmea.startsWith("$GNGGA") || nmea.startsWith("$GPGGA")) {
                    emitter.onNext(nmea);
                }
            }
        }

    }

    /**
     * 启动Ntrip请求
     */
    public void startStreaming() {
        if (ntripConfig == null) {
            return;
        }
        if (sampleDisposable != null) {
            sampleDisposable.dispose();
        }
        // Observable.create runs its lambda at subscribe time, and here that happens
        // synchronously, so the emitter field is set before this statement returns. sample(1,
        // SECONDS) keeps only the latest sentence in each one-second window, so a 5 Hz GGA stream
        // puts about one sentence per second on the queue.
        sampleDisposable = Observable.create((ObservableOnSubscribe<String>) emitter -> this.emitter = emitter)
                .sample(1, TimeUnit.SECONDS)
                .subscribe(this::queueSentence);
        // The account is closed before a new NtripWorker is started with it. Correction data the
        // account receives is then handed to BDPJni.sendDataToDevice.
        ntripConfig.close();
        new NtripWorker(ntripConfig).start();
        ntripConfig.dataHandler = BDPJni::sendDataToDevice;
    }

    /**
     * 将采样后的GGA语句添加到队列
     */
    private void queueSentence(String sentence) {
        if (ntripConfig != null) {
            ntripConfig.ggaQueue.add(sentence);
        }
    }

    /**
     * 设置NTRIP账号
     */
    @Override
    public void setNtripConfig(NtripAccount ntripConfig) {
        if (ntripConfig == null) {
            return;
        }
        // A previous account is closed before it is replaced. The error listener is copied to the
        // new account only if one was already set on this session.
        if (this.ntripConfig != null) {
            this.ntripConfig.close();
        }
        if (errorListener != null) ntripConfig.errorListener = errorListener;

        this.ntripConfig = ntripConfig;
        startStreaming();
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        if (sampleDisposable != null) {
            sampleDisposable.dispose();
        }
        if (ntripConfig != null) {
            ntripConfig.close();
        }
        // After release, getDeviceInfo returns null.
        errorListener = null;
        deviceInfo = null;
    }

    @Override
    public void setRate(int rate) {
        // The rate is an interval in milliseconds; ProbeDevice passes 200 for 5 Hz and 1000 for 1
        // Hz.
        BDPJni.setMXTRate(rate);
    }

    @Override
    public void setErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * The GPS provider is preferred, with the network provider as the fallback. Only the cached
     * last known location is read, and no fresh fix is requested.
     */
    public final void fetchEphemeris() {
        Context context = DeviceManager.getInstance().getContext();
        String provider = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }

        Location location = null;
        if (provider != null) {
            location = locationManager.getLastKnownLocation(provider);
        }

        if (location == null) {
            //定位信息获取失败
            return;
        }

        OkHttpClient client = new OkHttpClient();
        // The POST body is an empty form. The position is not sent with the request; it is only
        // used once the reply arrives.
        RequestBody requestBody = new FormBody.Builder()
                .build();
        Request request = new Request.Builder().url(ephemerisUrl)
                .post(requestBody)
                .build();

        Location finalLocation = location;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // The field is read into a local, so the null check and the call see the same
                // listener even if release clears the field in between.
                OnErrorListener listener = errorListener;
                if (listener != null) {
                    listener.onError(new Exception("网络异常"));
                }
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                ResponseBody body = response.body();
                if (body == null) return;
                String responseData = body.string();
                if (TextUtils.isEmpty(responseData)) return;

                // The body is hex text with two characters per byte, so "0A1F" becomes {0x0A,
                // 0x1F}. An error status or any other body counts as a network failure.
                if (!response.isSuccessful() || !responseData.matches("([0-9A-Fa-f]{2})+")) {
                    onFailure(call, new IOException());
                    return;
                }
                // After the regex check the length is even, so each pair at i and i+1 fills data[i
                // / 2]. A value above 7F wraps to a negative byte, so "FF" becomes -1.
                byte[] data = new byte[responseData.length() / 2];
                for (int i = 0; i < responseData.length(); i += 2) {
                    data[i / 2] = (byte) Integer.parseInt(responseData.substring(i, i + 2), 16);
                }

                // The time is passed in whole Unix seconds, together with the latitude, longitude
                // and altitude of the fix that was current when the request was made.
                BDPJni.setMXTEphemeris(data, System.currentTimeMillis() / 1000, finalLocation.getLatitude(),
                        finalLocation.getLongitude(), finalLocation.getAltitude());
            }
        });

    }
}
