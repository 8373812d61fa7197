/*
 * Runs FileDownloader against a JDK HttpServer on a free local port. Each request's Accept header
 * is recorded, and every response is the SONG bytes with status 200, typed text/html for paths
 * ending in .html and audio/mpeg otherwise. run() builds the service with the request and calls
 * onHandleIntent synchronously, then idles the main looper so the progress, completion and error
 * broadcasts reach the Broadcasts lists. One test checks a download into a folder; the other
 * checks a missing target and a refused MIME type.
 */
package com.mivorio.dev821064.app954568;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev821064.app954568.";
    private static final byte[] SONG = "bytes of a song".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptSeen;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptSeen = exchange.getRequestHeaders().getFirst("Accept");
            // Any path is served; only the .html suffix changes the Content-Type, which the
            // refused-type test relies on.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A fixed length equal to SONG.length gives the downloader a known total to report in
            // its progress.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once so the next test can bind its own.
        server.stop(0);
    }

    @Test
    public void downloadsIntoAFolderWithProgressAndReportsIt() throws IOException {
        List<Intent> progress = Broadcasts.listen(app, P + "FileDownloader.broadcast.PROGRESS");
        List<Intent> downloaded = Broadcasts.listen(app, P + "FileDownloader.broadcast.DOWNLOADED");

        // TO_PATH names the cache directory itself, not a file.
        run(new Intent()
            .putExtra(P + "extra.FROM_URI", base + "/music/song.mp3")
            .putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath())
            .putExtra(P + "extra.ACCEPT_HEADER", "audio/*"));

        // A folder takes its file name from the URL.
        File song = new File(app.getCacheDir(), "song.mp3");
        // The folder path plus the URL's last segment gives cache/song.mp3, which holds exactly
        // SONG and is the path the DOWNLOADED broadcast reports.
        assertArrayEquals(SONG, Files.readAllBytes(song.toPath()));
        assertEquals("audio/*", acceptSeen);
        // The final progress broadcast shows both the bytes done and the total equal to
        // SONG.length.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(SONG.length, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(SONG.length, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(song.getPath(), downloaded.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void badParametersAndARefusedMimeTypeAreErrors() {
        List<Intent> errors = Broadcasts.listen(app, P + "FileDownloader.broadcast.ERROR");
        File page = new File(app.getCacheDir(), "page.mp3");

        // No TO_PATH, so this request is rejected with the invalid-parameters message.
        run(new Intent().putExtra(P + "extra.FROM_URI", base + "/song.mp3"));
        // The .html path is served as text/html, which this request lists as unacceptable.
        run(new Intent()
            .putExtra(P + "extra.FROM_URI", base + "/page.html")
            .putExtra(P + "extra.TO_PATH", page.getPath())
            .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));

        // Errors arrive in request order, so index 0 is the parameter error and index 1 the
        // refused type.
        assertEquals(2, errors.size());
        assertEquals(app.getString(R.string.error_invalid_parameters), errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // The refused download leaves no file at the target path.
        assertFalse(page.exists());
    }

    private void run(Intent request) {
        // onHandleIntent is called directly, so the whole download runs on the test thread before
        // the looper is idled.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
