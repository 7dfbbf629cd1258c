package app.gnss;

import com.lanlanix.device.listener.OnErrorListener;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * An NTRIP caster account and the state its NtripWorker shares with the session.
 */
public class NtripAccount {

    public final String ip;
    public final int port;
    public final String account;
    public final String password;
    public final String mountPoint;

    /** GGA语句，由NtripWorker发送到服务器 */
    public final BlockingQueue<String> ggaQueue = new LinkedBlockingQueue<>();

    /** 收到的差分数据，e.g. RTCM */
    public volatile Consumer<byte[]> dataHandler;

    public volatile OnErrorListener errorListener;

    /** The current worker's connection; a worker whose socket is no longer this one stops. */
    public volatile Socket socket;

    public NtripAccount(String ip, int port, String account, String password, String mountPoint) {
        this.ip = ip;
        this.port = port;
        this.account = account;
        this.password = password;
        this.mountPoint = mountPoint;
    }

    public void close() {
        Socket current = socket;
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }
}
