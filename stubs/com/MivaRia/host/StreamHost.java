/*
 * Stand-in for the real stream host the app's remote and live tracks point at: a small HTTP
 * server (the JDK's com.sun.net.httpserver) that serves the files of a folder, an endless live
 * audio stream at /stream, and a SHOUTcast-v1 status page at /7.html computed from its own state.
 * Tests start it in-process through shared(); by hand: `java ... com.MivaRia.host.StreamHost`.
 */
package com.MivaRia.host;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StreamHost implements HttpHandler {

    public static final int PORT = 8765;

    /** The running shared server's context, kept where every class loader of this JVM sees it
     *  (Robolectric loads this class once per sandbox, so a static field alone is not per JVM). */
    private static final String SHARED_KEY = StreamHost.class.getName() + ".sharedContext";
    private static StreamHost shared;

    private final int port;
    private final File root;
    private HttpContext context;

    private volatile String title = "Stand-in live stream";
    /**
     * This is a fixed value that is only reported on the status page: serveStream never turns a
     * listener away once it is reached, unlike a SHOUTcast server, which refuses new listeners
     * when full.
     */
    private final int maxListeners = 32;

    /** Open /stream connections, each with its client's address. */
    private final Map<Object, String> listeners = new ConcurrentHashMap<>();
    private int peakListeners;

    public StreamHost(int port, File root) {
        this.port = port;
        this.root = root;
    }

    public static synchronized StreamHost shared() {
        if (shared == null) {
            shared = new StreamHost(PORT, new File("stubs/www"));
        }
        HttpContext context = (HttpContext) System.getProperties().get(SHARED_KEY);
        try {
            if (context == null) {
                // Another JVM (a test run beside this one) may hold the port for a while.
                for (long giveUp = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
                    try {
                        shared.start();
                        break;
                    } catch (BindException e) {
                        if (System.currentTimeMillis() > giveUp) {
                            throw e;
                        }
                    }
                }
                System.getProperties().put(SHARED_KEY, shared.context);
            } else if (context.getHandler() != shared) {
                // Started by another class loader's copy of this class: serve through this one.
                HttpServer running = context.getServer();
                running.removeContext(context);
                System.getProperties().put(SHARED_KEY, running.createContext("/", shared));
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in host cannot start on port " + PORT, e);
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/www");
        StreamHost host = new StreamHost(port, root);
        host.start();
        System.out.println("Stand-in stream host on http://localhost:" + port + "/ serving " + root);
    }

    public void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StreamHost");
            t.setDaemon(true);
            return t;
        }));
        context = server.createContext("/", this);
        server.start();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (path.equals("/stream")
                    // as a v1 server does, any agent but a browser gets the stream itself
                    || (path.equals("/7.html") && (agent == null || !agent.startsWith("Mozilla")))) {
                serveStream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html; charset=utf-8",
                        statusPage().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(root, path);
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statusPage() {
        String[] wav = streamWav();
        int kbps = wav == null ? 0 : Integer.parseInt(wav[1]);
        String song = title == null ? "" : title.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;");
        // The second field is 1 whenever root/stream.wav exists, not when a source is connected.
        return "<html><body>" + listeners.size() + "," + (wav != null ? 1 : 0) + "," + peakListeners
                + "," + maxListeners + "," + new HashSet<>(listeners.values()).size() + "," + kbps
                + "," + song + "</body></html>";
    }

    /** {header length, kbit/s} of root/stream.wav, or null when it is absent. */
    private String[] streamWav() {
        File file = new File(root, "stream.wav");
        if (!file.isFile()) {
            return null;
        }
        try {
            byte[] b = Files.readAllBytes(file.toPath());
            int byteRate = 0;
            for (int i = 12; i + 8 <= b.length; i += 8 + (le32(b, i + 4) + 1 & ~1)) {
                String id = new String(b, i, 4, StandardCharsets.US_ASCII);
                if (id.equals("fmt ")) {
                    byteRate = le32(b, i + 16);
                } else if (id.equals("data")) {
                    return new String[] {String.valueOf(i + 8), String.valueOf(byteRate * 8 / 1000)};
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // not a readable wav: streamed as raw bytes below
        }
        return new String[] {"0", "0"};
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        String[] wav = streamWav();
        if (wav == null) {
            send(exchange, 404, "text/plain", "No stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(new File(root, "stream.wav").toPath());
        int headerLength = Integer.parseInt(wav[0]);
        int bytesPerSecond = Math.max(Integer.parseInt(wav[1]) * 1000 / 8, 8000);
        if (headerLength > 0) {
            // an endless wav: the RIFF and data sizes say "as long as it goes"
            put32(bytes, 4, -1);
            put32(bytes, headerLength - 4, -1);
        }
        Object connection = new Object();
        synchronized (this) {
            listeners.put(connection, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", title == null ? "" : title);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes, 0, headerLength);
            int chunk = bytesPerSecond / 10;
            int pos = headerLength;
            // The same file's data is looped endlessly, restarting after the header, instead of
            // relaying a live source.
            while (true) {
                int n = Math.min(chunk, bytes.length - pos);
                out.write(bytes, pos, n);
                out.flush();
                pos = pos + n >= bytes.length ? headerLength : pos + n;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException closed) {
            // the client closed the stream
        } finally {
            listeners.remove(connection);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String path) {
        String p = path.toLowerCase(Locale.US);
        return p.endsWith(".wav") ? "audio/wav" : p.endsWith(".mp3") ? "audio/mpeg"
                : p.endsWith(".m3u") ? "audio/x-mpegurl" : p.endsWith(".pls") ? "audio/x-scpls"
                : p.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static int le32(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    private static void put32(byte[] b, int i, int v) {
        for (int k = 0; k < 4; k++) {
            b[i + k] = (byte) (v >> 8 * k);
        }
    }
}
