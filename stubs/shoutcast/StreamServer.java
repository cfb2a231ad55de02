// Stand-in for a SHOUTcast-style stream server, which can't be had here: it serves the shipped
// live-stream entries (http://127.0.0.1:8000/stream) on this machine. /7.html is its status page,
// computed from its own state; any other path is the stream, one audio file sent over and over.
// Run it with: java stubs/shoutcast/StreamServer.java [port] [audio file] [song title]
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class StreamServer {
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final byte[] audio;
    private final String songTitle;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public StreamServer(int port, byte[] audio, String songTitle) throws IOException {
        this.audio = audio;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", this::status);
        server.createContext("/", this::stream);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public StreamServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The kilobits per second at which the stream is sent: one pass of the file a second. */
    int bitrate() {
        return Math.max(1, audio.length * 8 / 1000);
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size()
                    + "," + bitrate() + "," + songTitle;
        }
        byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/ogg");
        exchange.getResponseHeaders().set("icy-name", songTitle);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(audio);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        String file = args.length > 1 ? args[1] : "src/main/assets/Audio626296/track1.ogg";
        String title = args.length > 2 ? args[2] : "Mivorio Live";
        new StreamServer(port, Files.readAllBytes(Paths.get(file)), title).start();
        System.out.println("Stream on http://127.0.0.1:" + port + "/stream, status on /7.html");
    }
}
