/*
 * Tests three tasks that deliver track info to a Listener. AssetInfoTask reads tags from an asset
 * descriptor and StreamInfoTask reads them from a URL, both through MediaMetadataRetriever, which
 * Robolectric's shadow answers from metadata registered by each test. TrackInfoFetchTask is given
 * a stream URL and parses a comma-separated status page served by StreamServer or by statusPage().
 * Each task runs through await(), which drives the main looper until the task finishes, and a
 * Result records which callback fired.
 */
package com.mivorio.dev821064.app954568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import standin.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    // Records what a task hands its listener.
    static class Result implements TrackInfoTask.Listener {
        /**
         * Stays null unless onTrackInfoReady runs; the failure and cancel tests rely on that.
         */
        TrackInfo2 info;
        boolean failed;

        @Override
        public void onTrackInfoReady(TrackInfo2 info) {
            this.info = info;
        }

        @Override
        public void onTrackInfoFailed() {
            failed = true;
        }
    }

    // doInBackground runs on a real thread and onPostExecute on the paused main looper.
    private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; each round idles the main looper, where
        // AsyncTask posts its result and only then marks itself FINISHED.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    /**
     * The task gets the stream URL; the status test expects the numbers from /7.html on the same
     * host and port, the only path statusPage() serves.
     */
    private static Result fetch(String url) throws InterruptedException {
        Result result = new Result();
        TrackInfoFetchTask task = new TrackInfoFetchTask(result);
        task.execute(new String[] { url });
        await(task);
        return result;
    }

    // A server whose status page is the given body.
    private static HttpServer statusPage(final String body) throws IOException {
        // Port 0 gives any free port, read back through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // The body length is known, so it is sent with a fixed Content-Length.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void assetTaskDeliversTheAssetsTags() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio515972/playlist_954568_821064_515972/tone_low.wav");
        // The shadow keys metadata by data source, here the same descriptor, offset and length the
        // task receives, so the tags are found only if the task reads from that descriptor.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Signals");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        Result result = new Result();

        AssetInfoTask task = new AssetInfoTask(result);
        task.execute(new AssetFileDescriptor[] { fd });
        await(task);

        // The song title joins artist and title as artist, " - ", then title.
        assertEquals("Tones - Low", result.info.getSongTitle());
        assertEquals("Low", result.info.title);
        assertEquals("Tones", result.info.artist);
        assertEquals("Test Tones", result.info.album);
        assertEquals("2001", result.info.year);
        assertEquals("Signals", result.info.genre);
        // The tag's 128000 bits/s is expected as 128, so the bitrate is kept in kbit/s.
        assertEquals(128, result.info.bitrate);
        // An asset is not online, so the flag stays 0.
        assertEquals(0, result.info.online);
    }

    @Test
    public void streamTaskDeliversARemoteFilesTagsAndFailsOnAnUnreadableOne() throws Exception {
        // No server runs in this test; the shadow answers from the URL key alone.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/tone.wav",
                MediaMetadataRetriever.METADATA_KEY_TITLE, StreamServer.TONE_NAME);
        // Registering an exception for none.wav makes reading that source throw, which must end in
        // onTrackInfoFailed.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8765/none.wav"),
                new IllegalArgumentException());
        Result good = new Result();
        Result bad = new Result();

        StreamInfoTask task = new StreamInfoTask(good);
        task.execute(new String[] { "http://127.0.0.1:8765/tone.wav" });
        await(task);
        task = new StreamInfoTask(bad);
        task.execute(new String[] { "http://127.0.0.1:8765/none.wav" });
        await(task);

        // With no artist tag, the song title is the title alone, without " - ".
        assertEquals(StreamServer.TONE_NAME, good.info.getSongTitle());
        assertFalse(good.failed);
        assertTrue(bad.failed);
        assertNull(bad.info);
    }

    @Test
    public void fetchTaskParsesStatusPages() throws Exception {
        StreamServer server = new StreamServer(0);
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getPort() + "/stream";
            // One listener on the stream while the status is fetched.
            HttpURLConnection listener = (HttpURLConnection)new URL(stream).openConnection();
            InputStream audio = listener.getInputStream();
            // 'R' is the first byte of the WAV header, sent after the server has counted the
            // listener, so the status fetched next shows one current listener.
            assertEquals('R', audio.read());

            Result result = fetch(stream);
            // Disconnects only after the fetch, so the listener was counted throughout.
            listener.disconnect();

            TrackInfo2 info = result.info;
            // Online is 1 because the server is running while the page is built.
            assertEquals(1, info.online);
            assertEquals(1, info.currentListeners);
            assertEquals(StreamServer.TONE_NAME, info.getSongTitle());
        } finally {
            server.stop();
        }
        // Each number in its place; the title may hold commas.
        HttpServer page = statusPage("<html><body>3,0,5,32,2,64,Artist, Song</body></html>");
        try {
            TrackInfo2 info = fetch("http://127.0.0.1:" + page.getAddress().getPort() + "/stream").info;
            assertEquals(3, info.currentListeners);
            assertEquals(0, info.online);
            assertEquals(5, info.peakListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(2, info.uniqueListeners);
            assertEquals(64, info.bitrate);
            assertEquals("Artist, Song", info.getSongTitle());
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void fetchFailsWhenTheServerIsDownOrThePageIsNotAStatus() throws Exception {
        // Starting and stopping a server leaves a port with no server, so the fetch cannot
        // connect.
        StreamServer down = new StreamServer(0);
        down.start();
        int downPort = down.getPort();
        down.stop();
        // A body without the comma-separated fields is not a status page and must fail.
        HttpServer badPage = statusPage("<html><body>Not here</body></html>");
        try {
            assertTrue(fetch("http://127.0.0.1:" + downPort + "/stream").failed);
            assertTrue(fetch("http://127.0.0.1:" + badPage.getAddress().getPort() + "/stream").failed);
        } finally {
            badPage.stop(0);
        }
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/tone.wav",
                MediaMetadataRetriever.METADATA_KEY_TITLE, StreamServer.TONE_NAME);
        Result result = new Result();

        StreamInfoTask task = new StreamInfoTask(result);
        task.execute(new String[] { "http://127.0.0.1:8765/tone.wav" });
        // A cancelled task runs onCancelled instead of onPostExecute, so neither listener callback
        // fires, yet await still sees FINISHED.
        task.cancel(true);
        await(task);

        // Both checks together show that no callback ran at all.
        assertNull(result.info);
        assertFalse(result.failed);
    }
}
