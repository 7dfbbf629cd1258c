/*
 * Runs one NTRIP 1.0 client on a daemon thread. It connects within 10 s, sends a GET for the mount
 * point with Basic credentials, and requires the first reply line to be exactly ICY 200 OK. It
 * then flushes queued GGA and reads corrections with a 200 ms timeout, handing each chunk to the
 * account's dataHandler. The constructor claims account.socket, so a later worker or
 * NtripAccount.close ends this loop. I/O errors reach the listener only while this worker still
 * owns that socket.
 */
package app.gnss;

import com.lanlanix.device.listener.OnErrorListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Consumer;

/**
 * NTRIP 1.0 client of one account: logs in, sends the queued GGA and hands the corrections on.
 */
public class NtripWorker extends Thread {

    public final NtripAccount account;

    public final Socket socket = new Socket();

    public NtripWorker(NtripAccount account) {
        this.account = account;
        account.socket = socket;
        setDaemon(true);
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            s.connect(new InetSocketAddress(account.ip, account.port), 10000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            String auth = Base64.getEncoder().encodeToString((account.account + ":" + account.password).getBytes());
            out.write(("GET /" + account.mountPoint + " HTTP/1.0\r\nUser-Agent: NTRIP GNSSProbe\r\n"
                    + "Authorization: Basic " + auth + "\r\n\r\n").getBytes());
            StringBuilder status = new StringBuilder();
            // Reading byte by byte stops at the newline, so correction bytes that follow the
            // status line are left for the buffer loop.
            for (int c; (c = in.read()) >= 0 && c != '\n'; ) status.append((char) c);
            if (!status.toString().trim().equals("ICY 200 OK")) throw new IOException("NTRIP登录失败: " + status);

            s.setSoTimeout(200);
            byte[] buffer = new byte[4096];
            while (account.socket == s) {
                for (String gga; (gga = account.ggaQueue.poll()) != null; ) out.write((gga.trim() + "\r\n").getBytes());
                int n;
                try {
                    n = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    // A timeout just loops, so newly queued GGA goes out within about 200 ms.
                    continue;
                }
                if (n < 0) throw new IOException("NTRIP连接断开");
                Consumer<byte[]> handler = account.dataHandler;
                if (handler != null) handler.accept(Arrays.copyOf(buffer, n));
            }
        } catch (IOException e) {
            OnErrorListener listener = account.errorListener;
            if (account.socket == socket && listener != null) listener.onError(e);
        }
    }
}
