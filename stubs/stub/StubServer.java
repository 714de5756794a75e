/*
 * STAND-IN, NOT THE REAL SERVER. This is a small local substitute for the app's remote server:
 * a live MP3 stream with a SHOUTcast v1 status page (/7.html) computed from this server's own
 * state, and remote playlist files (/files/...). Everything it serves is generated silence and
 * placeholder data. JDK only; binds to the loopback address.
 *
 * Start: java stubs/stub/StubServer.java [port]      (default port 8765)
 * Tests: StubServer s = StubServer.start(0); ... s.port() ... s.stop();
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {
    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128; // kbps, matches the frame header below
    public static final String STREAM_NAME = "Stub Radio (stand-in)";

    /** MPEG-1 Layer III, 128 kbps, 44.1 kHz, joint stereo, no padding: 417-byte frames of 1152 samples. */
    static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x64};
    static final int FRAME_SIZE = 417;
    static final double FRAME_SECONDS = 1152.0 / 44100.0;
    static final byte[] SILENT_FRAME = silentFrame();

    private final HttpServer server;
    private final ExecutorService pool;
    private final int maxListeners;
    private final int bitrate;
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();
    private volatile boolean running;
    private volatile String songTitle = "Stub Artist - Silent Track";
    /** While set, /7.html answers like a server that is not ready: a page without the fields. */
    private volatile boolean statusPageBroken;

    private StubServer(int port, int maxListeners, int bitrate) throws IOException {
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port, MAX_LISTENERS, BITRATE);
            s.running = true;
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stub server on port " + port, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void setSongTitle(String title) { songTitle = title; }
    public void setStatusPageBroken(boolean broken) { statusPageBroken = broken; }
    public int currentListeners() { return current.get(); }
    public int peakListeners() { return peak.get(); }
    public int uniqueListeners() { return unique.size(); }

    public void stop() {
        running = false;
        server.stop(0);
        pool.shutdownNow();
        try { pool.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
    }

    /** SHOUTcast v1 /7.html body fields: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    public String statusLine() {
        // STATUS here is 1 whenever this server runs, whereas a SHOUTcast server reports through
        // it whether a source is connected.
        return current.get() + "," + (running ? 1 : 0) + "," + peak.get() + "," + maxListeners + ","
                + unique.size() + "," + bitrate + "," + songTitle;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) { send(ex, 405, "text/plain", "method not allowed\n".getBytes()); return; }
            switch (path) {
                case "/stream" -> stream(ex);
                case "/7.html" -> send(ex, 200, "text/html",
                        ("<html><body>" + (statusPageBroken ? "Server is starting" : statusLine()) + "</body></html>").getBytes(StandardCharsets.UTF_8));
                case "/files/remote.mp3" -> send(ex, 200, "audio/mpeg", mp3("Remote Track One", "Stub Artist", 40));
                case "/files/remote2.mp3" -> send(ex, 200, "audio/mpeg", mp3("Remote Track Two", "Stub Artist", 60));
                case "/files/playlist.m3u" -> send(ex, 200, "audio/x-mpegurl", playlist(ex));
                default -> send(ex, 404, "text/plain", "not found\n".getBytes());
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private byte[] playlist(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) host = "127.0.0.1:" + port();
        String base = "http://" + host + "/files/";
        return ("#EXTM3U\n#EXTINF:-1,Remote Track One\n" + base + "remote.mp3\n"
                + "#EXTINF:-1,Remote Track Two\n" + base + "remote2.mp3\n").getBytes(StandardCharsets.UTF_8);
    }

    /** Live stream: silent frames paced in real time until the client goes away or the server stops. */
    private void stream(HttpExchange ex) throws IOException {
        if (current.incrementAndGet() > maxListeners) {
            current.decrementAndGet();
            send(ex, 503, "text/plain", "server full\n".getBytes());
            return;
        }
        try {
            peak.accumulateAndGet(current.get(), Math::max);
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
            // The request's Icy-MetaData header is ignored and no icy-metaint is sent, so clients
            // get no in-stream titles, whereas a SHOUTcast server interleaves title metadata when
            // a client asks for it.
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-name", STREAM_NAME);
            ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            ex.getResponseHeaders().set("icy-pub", "0");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            if (ex.getRequestMethod().equals("HEAD")) { ex.sendResponseHeaders(200, -1); return; }
            ex.sendResponseHeaders(200, 0); // chunked, no length: a live stream
            OutputStream out = ex.getResponseBody();
            long startNanos = System.nanoTime();
            long sent = 0;
            while (running) {
                out.write(SILENT_FRAME);
                out.flush();
                sent++;
                long dueMillis = (long) (sent * FRAME_SECONDS * 1000) - (System.nanoTime() - startNanos) / 1_000_000;
                if (dueMillis > 0) Thread.sleep(dueMillis);
            }
        } catch (IOException | InterruptedException disconnected) {
            // client went away (or server stopping): no longer a listener
        } finally {
            current.decrementAndGet();
        }
    }

    private static byte[] silentFrame() {
        byte[] f = new byte[FRAME_SIZE];
        System.arraycopy(FRAME_HEADER, 0, f, 0, FRAME_HEADER.length);
        return f;
    }

    /** A placeholder MP3: ID3v2.3 tag (TIT2, TPE1) followed by {@code frames} silent frames. */
    static byte[] mp3(String title, String artist, int frames) {
        ByteArrayOutputStream tagFrames = new ByteArrayOutputStream();
        textFrame(tagFrames, "TIT2", title);
        textFrame(tagFrames, "TPE1", artist);
        int size = tagFrames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, // version 2.3.0, no flags
                (byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)});
        out.writeBytes(tagFrames.toByteArray());
        for (int i = 0; i < frames; i++) out.writeBytes(SILENT_FRAME);
        return out.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        int len = t.length + 1; // encoding byte + text
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] {(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len, 0, 0, 0});
        out.writeBytes(t);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in server (not the real one) at " + s.baseUrl()
                + "  stream: /stream  status: /7.html  files: /files/playlist.m3u, /files/remote.mp3, /files/remote2.mp3");
        Thread.currentThread().join();
    }
}
