/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast. onHandleIntent reads the source URI, destination path and options from the
 * request's extras. downloadFile then resolves the target file, holds a Wi-Fi lock and hands the
 * transfer to HttpDownloader with a ProgressReporter that broadcasts byte counts. Cancel requests
 * are acted on in onStartCommand on the main thread as they arrive, setting volatile flags that
 * the worker and the reporter read. Every broadcast carries the request's extras so receivers can
 * match it to their request.
 */
package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action of a cancel request; onStartCommand handles it at once instead of waiting behind
     * queued downloads.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev821064.app954568.FileDownloader.action.CANCEL";

    /**
     * One broadcast action per stage; PROGRESS is sent many times during a download, the others
     * once.
     */
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev821064.app954568.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev821064.app954568.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev821064.app954568.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev821064.app954568.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev821064.app954568.FileDownloader.broadcast.PROGRESS";

    /**
     * Extra keys, used both to read requests and to label broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev821064.app954568.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev821064.app954568.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev821064.app954568.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev821064.app954568.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev821064.app954568.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev821064.app954568.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev821064.app954568.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev821064.app954568.extra.TOTAL_BYTES";

    /**
     * Set in onCreate, before any intent is handled.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread;
     * volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the current download, set by onHandleIntent so that cancel requests can
     * be compared against them.
     */
    private volatile String downloadUri;
    private volatile long timestamp;

    /**
     * Reporter for the current download; a new one is made per download, and cancel requests flag
     * it directly.
     */
    volatile ProgressReporter progressListener;

    private final class ProgressReporter implements HttpDownloader.ProgressListener {

        /**
         * Separate flag so that cancellation also reaches the listener that HttpDownloader is
         * calling.
         */
        volatile boolean cancelled;
        private String fromUri;
        /**
         * Stays 0 until HttpDownloader reports a content length.
         */
        private long totalBytes;
        private Intent intent;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void onContentLength(long length) {
            totalBytes = length;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // After cancellation no more progress broadcasts are sent, and the flag is returned to
            // HttpDownloader.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The request's extras go in first, so the putExtra calls below override any
                    // keys of the same name.
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, bytesRead);
                broadcastIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final int getProgressInterval() {
            // Five percent of the total, but at least 2 MiB: 100 MiB total gives 5,242,880 bytes,
            // while 10 MiB gives 524,288, which is raised to 2,097,152. An unknown length of 0
            // also gives 2 MiB.
            int threshold = (int) (totalBytes * 0.05);
            return Math.max(threshold, 2 * 1024 * 1024);
        }
    }

    public FileDownloader() {
        // Name of the worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // A cancel without a timestamp, or a download without one, always passes this
                // check. Otherwise the cancel must be no older than the download: a cancel stamped
                // 100 does not stop a download stamped 200.
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean cancel = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // A null URI cancels whatever is running regardless of timestamp. An empty URI
                // never matches. Any other URI must equal the current download and pass the
                // timestamp check.
                if (uri == null || uri.length() > 0 && uri.equals(downloadUri) && cancel) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // If nothing is downloading, the broadcast carries a null URI.
                    broadcastCancelled(downloadUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued here; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops the running download, if any, when the service is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL request was handled in onStartCommand; queued here it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a source or a destination no download is tried; only an error broadcast is sent.
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File destination = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancelled download reports cancellation instead of success, even when downloadFile
        // returned a file. A null destination means an error was already broadcast, so nothing
        // more is sent.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
        }
        else {
            if (destination != null) {
                broadcastDownloaded(downloadUri, destination.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Returns null for missing arguments or after an IOException, which it has already broadcast.
     * Returns the existing file untouched when overwriting is off, otherwise the destination after
     * the transfer. Throws IllegalArgumentException when no file name can be derived.
     */
    private File downloadFile(String downloadUri, String toPath, String acceptedMimeTypes, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (downloadUri == null || toPath == null) {
            return null;
        }

        File destinationFile = new File(toPath);

        if (destinationFile.isDirectory()) {
            String defaultName = URLUtil.guessFileName(downloadUri, null, null);
            if (defaultName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            destinationFile = new File(destinationFile, defaultName);
        }

        // The existing file is reported as downloaded, with no DOWNLOADING broadcast and no
        // network access.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        // Keep the Wi-Fi radio awake while the download runs
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathString = destinationFile.getAbsolutePath();
            broadcastDownloading(downloadUri, toPathString, intent);

            // The reporter gets its own copy of the request intent to take extras from.
            progressListener = new ProgressReporter(downloadUri, new Intent(intent));
            HttpDownloader.download(downloadUri, destinationFile, acceptedMimeTypes, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(downloadUri, e.getMessage(), intent);
            return null;
        } finally {
            // Runs on success, on IOException and on any other exception from the download, so the
            // lock is never left held.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return destinationFile;
    }

    /**
     * Each broadcast helper builds a fresh intent with the request's extras, then sets its own
     * result keys over them.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
