/*
 * Stand-in for the gate server, which commands the vehicles and can't be had here: a TCP server
 * on localhost that the setting w4n_server_url points at. It reads the device's frames as the
 * app's reader takes them ("$" body "*" XOR checksum CRLF; a CRLF inside the body belongs to it),
 * records each body (or the frame, after BAD CHECKSUM), answers every FRCMD,<imei>,<cmd> with
 * $FRRET,<imei>,<cmd> framed the same way on the connection it came from, and can push frames to
 * the device.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GateServer implements Closeable {

    private final ServerSocket server;
    private final List<String> received = new ArrayList<>();
    private volatile Socket device;
    private int connections = 0;

    public GateServer() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "GateServer");
        accept.setDaemon(true);
        accept.start();
    }

    /** host:port, as w4n_server_url takes it */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (this) {
                    device = s;
                    connections++;
                }
                Thread read = new Thread(() -> readLoop(s), "GateServer-read");
                read.setDaemon(true);
                read.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** a frame ends at "*", two hex digits and CRLF, as the app's reader takes it (the device writes them in lower case) */
    private static final Pattern FRAME_END = Pattern.compile("\\*([0-9A-Fa-f]{2})\r\n");

    private void readLoop(Socket s) {
        try (Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)) {
            StringBuilder buffer = new StringBuilder();
            char[] chunk = new char[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.append(chunk, 0, n);
                Matcher end;
                while ((end = FRAME_END.matcher(buffer)).find()) {
                    String frame = buffer.substring(0, end.end()).trim();
                    String body = buffer.substring(0, end.start()).replaceFirst("^\\s*\\$", "");
                    boolean good = end.group(1).equalsIgnoreCase(checksum(body));
                    buffer.delete(0, end.end());
                    if (!good)
                        body = "BAD CHECKSUM " + frame;
                    synchronized (this) {
                        received.add(body);
                        notifyAll();
                    }
                    String[] f = body.split(",");
                    if (f[0].equals("FRCMD") && f.length > 2)
                        sendRaw(s, frame("FRRET," + f[1] + "," + f[2]));
                }
            }
        } catch (IOException e) {
            // the device or this server closed the link
        }
    }

    /** the XOR of the body's bytes, two upper-case hex digits */
    private static String checksum(String body) {
        int sum = 0;
        for (byte b : body.getBytes(StandardCharsets.ISO_8859_1))
            sum ^= b & 0xff;
        return String.format("%02X", sum);
    }

    /** a body framed as the gate frames it: "$" body "*" checksum CRLF */
    private static String frame(String body) {
        return "$" + body + "*" + checksum(body) + "\r\n";
    }

    /** sends a body to the device that connected last */
    public void send(String body) {
        Socket s = device;
        if (s == null)
            throw new IllegalStateException("no device connected");
        sendRaw(s, frame(body));
    }

    /** a chat to the device: its text, sent for the device id */
    public void sendChat(String imei, String text) {
        send("FRCMD,Chat," + imei + "," + text + ",**CS");
    }

    private static void sendRaw(Socket s, String frame) {
        try {
            OutputStream out = s.getOutputStream();
            synchronized (out) {
                out.write(frame.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** closes the device's link, as a gate that drops it */
    public void dropDevice() throws IOException {
        Socket s = device;
        if (s != null)
            s.close();
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized int connections() {
        return connections;
    }

    /** waits until a received body contains the text; returns it, or null after the time */
    public synchronized String await(String part, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (String r : received)
                if (r.contains(part))
                    return r;
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            wait(left);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropDevice();
    }
}
