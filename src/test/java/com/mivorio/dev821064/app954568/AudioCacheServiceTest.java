/*
 * Robolectric tests of AudioCacheService against a local HTTP server that answers every request
 * with the fixed TRACK bytes. The worker services that the cache starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) never run by themselves. Each test pulls
 * the start intent with next, runs onHandleIntent on the test thread, then idles the main looper
 * so local broadcasts reach the Broadcasts listeners. setUp points java.io.tmpdir at the app cache
 * directory and starts the server. tearDown destroys every service built through cache, sets the
 * three named cache maps to null in the static registry, stops the server and restores tmpdir.
 */
package com.mivorio.dev821064.app954568;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev821064.app954568.";
    /**
     * Served for every path; only the bytes matter, since the stored copy is compared with them.
     */
    private static final byte[] TRACK = "not really an mp3, but bytes all the same".getBytes();

    private Application app;
    private HttpServer server;
    private String url;
    /**
     * The host's own value, put back in tearDown.
     */
    private String tmpdir;
    /**
     * Set by the test thread and run on the server's handler thread before it answers, hence
     * volatile.
     */
    private volatile Runnable onRequest;
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache directory; this host does the same.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system pick a free loopback port, and url is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (onRequest != null)
                onRequest.run();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The exact length is sent so the response is not chunked.
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives a test, so its receivers must go with the services.
        for (ServiceController<AudioCacheService> service : services)
            service.destroy();
        // So does the static registry of cache maps.
        for (String name : new String[] {"positions.dat", "first.dat", "second.dat"})
            AudioCacheService.registerCacheMap(name, null);
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @Test
    public void downloadIntentStoresTheCopyReportsItAndAutoplays() throws IOException {
        // PLAY on AudioService, wrapped so the cache can fire it once the copy is stored; firing
        // it shows up as a started service.
        PendingIntent play = PendingIntent.getService(app, 1,
            new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), 0);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD")
            .putExtra(P + "extra.FROM_URI", url)
            .putExtra(P + "extra.AUTOPLAY", true)
            .putExtra(P + "extra.AUTOPLAY_INTENT", play);
        List<Intent> downloaded = Broadcasts.listen(app, P + "AudioCache.broadcast.DOWNLOADED");
        // The DOWNLOAD intent reaches the service with startId 1.
        AudioCacheService cache = cache(download).startCommand(0, 1).get();

        runDownloader(next(FileDownloader.class));

        String path = cache.getPath(url);
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, downloaded.get(0).getStringExtra(P + "extra.TO_PATH"));
        // The autoplay pending intent was sent after the download.
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void queueingStartsOneDownloadPerUriAndNoneForAKeptCopy() throws IOException {
        AudioCacheService cache = cache(null).get();

        assertTrue(cache.download(url));
        // A second request for a queued uri still returns true but starts no second downloader, as
        // the null check below shows.
        assertTrue(cache.download(url));

        Intent request = next(FileDownloader.class);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        // The downloader writes straight to the path the cache reports and asks for any audio
        // type.
        assertEquals(cache.getPath(url), request.getStringExtra(P + "extra.TO_PATH"));
        assertEquals("audio/*", request.getStringExtra(P + "extra.ACCEPT_HEADER"));
        assertNull(next(FileDownloader.class));

        // A kept copy that still exists is reported, not fetched again.
        String other = url + "?kept";
        // The query string makes a separate uri, so this copy has its own entry.
        File copy = copyOnDisk(cache, other);
        List<Intent> already = Broadcasts.listen(app, P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(cache.download(other));
        // Idling delivers the ALREADY_IN_CACHE broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(copy.getPath(), already.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertNull(next(FileDownloader.class));

        // The download notification goes with the last download; the kept copy needed none.
        runDownloader(request);
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        AudioCacheService cache = cache(null).get();
        cache.download(url);
        Intent request = next(FileDownloader.class);
        // Cancelling starts a second FileDownloader intent that carries the cancel.
        cache.cancelDownload(url);
        Intent cancel = next(FileDownloader.class);
        // One downloader gets both intents: the request on the test thread and the cancel from the
        // server thread, with a different startId.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel arrives while the server answers.
        onRequest = () -> downloader.onStartCommand(cancel, 0, 2);
        List<Intent> errors = Broadcasts.listen(app, P + "FileDownloader.broadcast.ERROR");

        downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();

        // A cancelled download sends no ERROR, leaves the item CANCELLED and removes the partial
        // file.
        assertTrue(errors.isEmpty());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void deleteIntentRemovesTheCopy() throws Exception {
        Intent delete = new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url);
        // The controller is kept so that the DELETE intent is delivered only after the copy
        // exists.
        ServiceController<AudioCacheService> controller = cache(delete);
        AudioCacheService cache = controller.get();
        File copy = copyOnDisk(cache, url);
        List<Intent> deleted = Broadcasts.listen(app, P + "AudioCache.broadcast.DELETED");

        controller.startCommand(0, 1);
        // FileDeleteTask deletes on a worker thread and answers on the main thread.
        for (int i = 0; i < 200 && deleted.isEmpty(); i++) {
            // At most 200 rounds of 10 ms, about two seconds, idling the looper each time and
            // stopping at the first DELETED broadcast.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(copy.exists());
        assertFalse(cache.isCached(url));
        assertEquals(copy.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedPlaybackPositionIsReadBackAfterARestart() {
        AudioCacheService cache = cache(null).get();
        // 42 is the position the restarted service must read back.
        cache.setProgress(url, 42);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
            .putExtra(P + "extra.FILENAME", "positions.dat"), 0, 1);
        // SAVE_CACHE starts AudioCacheSaver, which is run here to write positions.dat.
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // A new process starts with nothing in memory.
        AudioCacheService.registerCacheMap("positions.dat", null);

        AudioCacheService restarted = cache(null).get();
        // Selecting the file starts AudioCacheLoader, whose result reaches the service once the
        // looper idles.
        restarted.selectFile("positions.dat");
        Intent load = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(42, restarted.getItem(url).progress);
    }

    @Test
    public void downloadForAFileSwitchedAwayFromIsRecordedInThatFile() throws IOException {
        AudioCacheService cache = cache(null).get();
        cache.selectFile("first.dat");
        cache.download(url);
        Intent request = next(FileDownloader.class);
        // The switch happens while the first.dat download is still waiting to run.
        cache.selectFile("second.dat");
        List<Intent> downloaded = Broadcasts.listen(app, P + "AudioCache.broadcast.DOWNLOADED");

        runDownloader(request);
        // The finished download is written to first.dat by an AudioCacheUpdater rather than to the
        // map now selected.
        Intent update = next(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(cache.isTracked(url));
        // Read back from disk, first.dat holds the finished copy, and DOWNLOADED went out exactly
        // once.
        assertTrue(AudioCacheMap.load(app, "first.dat").isCached(url));
        assertEquals(1, downloaded.size());
    }

    private ServiceController<AudioCacheService> cache(Intent intent) {
        // A null intent builds the service without one; only create runs, so each test starts
        // commands itself.
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, intent).create();
        services.add(service);
        return service;
    }

    private File copyOnDisk(AudioCacheService cache, String uri) throws IOException {
        // An empty file under the cache path, recorded as the downloaded copy of uri without any
        // download.
        File copy = new File(cache.getCachePath("copy.mp3"));
        copy.getParentFile().mkdirs();
        new FileOutputStream(copy).close();
        cache.cacheMap.setPath(uri, copy.getPath());
        cache.setDownloaded(uri, true);
        return copy;
    }

    private void runDownloader(Intent request) {
        // A fresh downloader built with the request runs it on the test thread, and idling then
        // delivers its broadcasts.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The next intent started for the given service; earlier ones for other services are dropped.
    private Intent next(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents without a component are skipped as well, and the method returns null once
            // the queue is drained.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
                return intent;
        }
        return null;
    }
}
