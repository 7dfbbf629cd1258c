/*
 * Stand-in for an NTRIP caster (a server) on 127.0.0.1: checks the mount point and the Basic
 * credentials, answers ICY 200 OK (or 401), streams its correction data and keeps the GGA it gets.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Caster extends Thread {

    public final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    public final List<String> gga = new CopyOnWriteArrayList<>();
    public volatile boolean connected;
    public final byte[] corrections;

    private final String request;
    private final String authorization;

    public Caster(String mountPoint, String user, String password, byte[] corrections) throws IOException {
        request = "GET /" + mountPoint + " ";
        authorization = "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        this.corrections = corrections;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        while (true) {
            // This stub serves one client at a time, while a real caster serves many connections
            // at once.
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                OutputStream out = client.getOutputStream();
                String first = in.readLine();
                boolean authorized = false;
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) authorized |= line.equals(authorization);
                if (first == null || !first.startsWith(request) || !authorized) {
                    out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes());
                    continue;
                }
                out.write("ICY 200 OK\r\n".getBytes());
                // This stub sends the correction data only once per connection, whereas a real
                // caster keeps streaming it.
                out.write(corrections);
                connected = true;
                for (String line; (line = in.readLine()) != null; ) gga.add(line);
            } catch (IOException ignored) {
            }
            connected = false;
        }
    }
}
