/*
 * Stand-in for the internet radio (Shoutcast-style) server behind the sample playlist's remote
 * tracks: it serves a live stream, the server's plain-text status page "/7.html" and a short
 * remote file, all on 127.0.0.1. The audio is a generated sine tone.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Paths: "/stream" (live stream, a WAV tone sent at playing pace for STREAM_SECONDS), "/7.html"
 * (status from the server's own counts) and "/tone.wav" (a one-second WAV tone whose LIST/INFO
 * chunk names it). Runs until stop().
 */
public class StreamServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String TONE_NAME = "Sine 440 Hz";
    static final int MAX_LISTENERS = 32;
    static final int STREAM_SECONDS = 60;
    static final int SAMPLE_RATE = 8000;
    static final int BYTES_PER_SECOND = SAMPLE_RATE * 2; // 16-bit mono
    static final int BITRATE_KBPS = BYTES_PER_SECOND * 8 / 1000;

    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> clients = new HashSet<>();

    public StreamServer() {
        this(DEFAULT_PORT);
    }

    // Port 0 takes any free port; getPort() then tells which.
    public StreamServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if ("/stream".equals(path))
                        stream(exchange);
                    else if ("/7.html".equals(path))
                        send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
                    else if ("/tone.wav".equals(path))
                        send(exchange, "audio/wav", wav(BYTES_PER_SECOND, true));
                    else
                        exchange.sendResponseHeaders(404, -1);
                } finally {
                    exchange.close();
                }
            }
        });
        // Each listener holds a thread for the length of its stream.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    synchronized String status() {
        return "<html><body>" + currentListeners + "," + (server != null ? 1 : 0) + "," + peakListeners
                + "," + MAX_LISTENERS + "," + clients.size() + "," + BITRATE_KBPS + "," + TONE_NAME
                + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] header = wav(STREAM_SECONDS * BYTES_PER_SECOND, false);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, header.length + (long)STREAM_SECONDS * BYTES_PER_SECOND);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            // A quarter second at a time, at the pace a player takes it.
            byte[] chunk = tone(BYTES_PER_SECOND / 4);
            for (int i = 0; i < STREAM_SECONDS * 4; i++) {
                out.write(chunk);
                out.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            // stop() ends the stream early.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    // The 440 Hz tone; the length is a whole number of periods, so chunks join smoothly.
    private static byte[] tone(int bytes) {
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            short sample = (short)(8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            data[2 * i] = (byte)sample;
            data[2 * i + 1] = (byte)(sample >> 8);
        }
        return data;
    }

    // A WAV file of dataBytes of tone, or only its header (sized for that data) for the stream.
    private static byte[] wav(int dataBytes, boolean withData) {
        byte[] name = (TONE_NAME + "\0").getBytes(StandardCharsets.US_ASCII);
        int nameSize = name.length + (name.length & 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTag(out, "RIFF", 4 + 24 + 20 + nameSize + 8 + dataBytes);
        out.write('W');
        out.write('A');
        out.write('V');
        out.write('E');
        writeTag(out, "fmt ", 16);
        writeInt(out, 1 | (1 << 16)); // PCM, mono
        writeInt(out, SAMPLE_RATE);
        writeInt(out, BYTES_PER_SECOND);
        writeInt(out, 2 | (16 << 16)); // block align 2, 16 bits
        writeTag(out, "LIST", 12 + nameSize);
        out.write('I');
        out.write('N');
        out.write('F');
        out.write('O');
        writeTag(out, "INAM", name.length);
        out.write(name, 0, name.length);
        if ((name.length & 1) != 0)
            out.write(0);
        writeTag(out, "data", dataBytes);
        if (withData) {
            byte[] data = tone(dataBytes);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    private static void writeTag(ByteArrayOutputStream out, String id, int size) {
        byte[] bytes = id.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, 4);
        writeInt(out, size);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++)
            out.write(value >> (8 * i));
    }
}
