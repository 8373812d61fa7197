/*
 * Shows one screen's audio playlist and, on request, one track's info. onCreate asks
 * Audio515979_PlaylistManager to load a saved playlist; the broadcast receiver either puts the
 * manager's list in the RecyclerView or, on NOT_LOADED, builds an empty playlist and asks the
 * manager to expand it from resource arrays. A row's context menu stores the item in pendingItem
 * and opens progress dialog 3, whose onPrepareDialog starts a task chosen by the item's kind. The
 * nested listeners and runnables copy the result into the info fields and open dialog 2, and
 * pendingItem, pendingTask and pendingFd live from that start until clearTrackInfo or a cancel.
 */
package com.mivorio.dev821064.app954568;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A screen whose playlist and track info are all it holds: its nested track-info callbacks and its
 * playlist manager name nothing else. A row's tap does nothing.
 */
@SuppressWarnings("deprecation")
public class Audio515979 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this screen; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Row texts for dialog 2, set by the callbacks just before applyTrackInfo and read again each
     * time dialog 2 is prepared while showTrackInfo is true.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    // A live stream's server status; a file's tags give none.
    String infoComment;
    // Where the item is: its file name under the asset folder, or its url.
    String infoPath;
    // The info dialog is showing.
    boolean showTrackInfo;
    // The url of the live stream whose status fetch last failed; it is not asked again.
    volatile String metadataMessage;

    /**
     * Set by onContextItemSelected before showDialog(3) and read when dialog 3 is prepared; when
     * it is null there, dialog 3 closes itself.
     */
    private AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the screen can cancel it.
     */
    private TrackInfoTask pendingTask;
    /**
     * The descriptor handed to AssetInfoTask, kept so the progress dialog's cancel can close it
     * too.
     */
    private AssetFileDescriptor pendingFd;
    /**
     * Inflated when dialog 2 is first created; while it is null, applyTrackInfo and
     * refreshTrackInfoDialog do nothing.
     */
    private View trackInfoView;
    /**
     * Made while the activity is constructed on the main thread, so it posts to the main looper
     * and the posted runnables change views and dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Null until the manager broadcasts a list; the context menu and its selection both check for
     * this.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // NOT_LOADED means no usable saved file, so the list is rebuilt from resources through
            // expandPlaylist.
            if ("com.mivorio.dev821064.app954568.Audio515979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if (Audio515979_PlaylistManager.getLoadedPlaylist() != null) {
                // LOADED or EXPANDED: the manager holds the list.
                playlist = Audio515979_PlaylistManager.getLoadedPlaylist();
                // A new adapter on each broadcast, so a later EXPANDED replaces what LOADED
                // showed; this screen is passed as the context-menu listener.
                recyclerView.setAdapter(new PlaylistAdapter(Audio515979.this, null, Audio515979.this,
                        playlist, R.layout.audio_list_row_audio515979));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio515979_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio515979.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev821064.app954568.Audio515979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev821064.app954568.Audio515979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before startService below, so the manager's reply cannot arrive before anyone
        // listens; onDestroy unregisters it.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // A file older than a day is stale and comes back NOT_LOADED, as does a missing one.
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515979.PlaylistManager.action.LOAD",
                null,
                this,
                Audio515979_PlaylistManager.class);
        // The same file name is given to EXPAND, so an expanded list is saved where the next LOAD
        // looks.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515979_playlist.json");
        // 86400000 = 24 × 3600 × 1000 milliseconds.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    // The manager expands the playlist it holds, so the empty one named after the asset folder is
    // handed over first.
    private void expandPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.prefix = "Audio515979/playlist_954568_821064_515979";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        Audio515979_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515979.PlaylistManager.action.EXPAND",
                null,
                this,
                Audio515979_PlaylistManager.class);
        // The four resource arrays go by id; the manager reads them to fill the playlist.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515979_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515979_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515979_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515979_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515979_playlist.json");
        // Asks the manager to write the expanded list to the file named above, so a LOAD within a
        // day can find it.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no broadcast reaches a destroyed screen; a running fetch is then
        // cancelled so it does not keep working for it.
        broadcastManager.unregisterReceiver(playlistReceiver);
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515979_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        // Only a known item gets a header and the entry; group 6 and the position used as item id
        // let onContextItemSelected find the same item again.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 marks this screen's entry; other groups, and positions that no longer give an
        // item, go to the superclass.
        if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null) {
            pendingItem = playlist.getItem(item.getItemId());
            // pendingItem is stored before showDialog, because onPrepareDialog(3) reads it.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Called by MetadataResultListener: a status shows dialog 2, TrackInfo2.empty() (no status to ask
    // for) the item's own data through TrackInfoFallbackRunnable, and null (the fetch failed)
    // TrackInfoErrorRunnable's toast.
    static void showTrackInfo(final Audio515979 outer, final AudioItem item, final TrackInfo2 info) {
        // Each branch posts its work to the handler, so the dialogs are changed on the main
        // thread.
        clearTrackInfo(outer);
        if (info == null) {
            outer.handler.post(new TrackInfoErrorRunnable(outer));
        } else if (info == TrackInfo2.empty()) {
            outer.handler.post(new TrackInfoFallbackRunnable(outer, item));
        } else {
            outer.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removed rather than dismissed, so the next showDialog(3) calls
                    // onCreateDialog again.
                    outer.removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // Example: item title "Radio" and song title "Song" give "Radio", two line
                    // separators, then "Song"; an empty song title leaves just "Radio".
                    outer.infoTitle = info.getSongTitle().length() > 0
                            ? item.title + separator + separator + info.getSongTitle() : item.title;
                    outer.infoArtist = "";
                    outer.infoAlbum = "";
                    outer.infoGenre = "";
                    // Five lines joined by the line separator: online or offline, current and
                    // unique listeners, peak, maximum, then bitrate.
                    outer.infoComment = outer.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + outer.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + outer.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + outer.getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + outer.getString(R.string.metadata_bitrate, info.bitrate);
                    outer.infoPath = item.url;
                    // On the first showing trackInfoView is still null, so this does nothing;
                    // setting showTrackInfo before showDialog(2) lets onPrepareDialog fill the new
                    // view.
                    applyTrackInfo(outer);
                    outer.showTrackInfo = true;
                    refreshTrackInfoDialog(outer);
                    outer.showDialog(2);
                }
            });
        }
    }

    // The fetch is over: nothing is left to cancel.
    static void clearTrackInfo(Audio515979 outer) {
        // Cancels and closes nothing; a caller that must stop the task or descriptor does that
        // first, as the progress dialog's cancel does.
        outer.pendingTask = null;
        outer.pendingFd = null;
        outer.pendingItem = null;
    }

    // Shows the fields in the info view; a row whose value is empty is hidden, and so are the year
    // and description rows, which this screen has no fields for.
    static void applyTrackInfo(Audio515979 outer) {
        // Until dialog 2 is created once there is no view; onPrepareDialog(2) fills it then.
        if (outer.trackInfoView == null)
            return;
        ((TextView) outer.trackInfoView.findViewById(R.id.title_text)).setText(
                outer.infoTitle != null && outer.infoTitle.length() > 0 ? outer.infoTitle : outer.getString(R.string.track_has_no_title));
        outer.applyTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, outer.infoArtist);
        outer.applyTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, outer.infoAlbum);
        outer.applyTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        outer.applyTrackInfoRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, outer.infoGenre);
        outer.applyTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, outer.infoComment);
        outer.applyTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, null);
        outer.applyTrackInfoRow(R.id.location_heading, R.id.location_line, R.id.location_text, outer.infoPath);
    }

    private void applyTrackInfoRow(int headingId, int lineId, int textId, String value) {
        // Null or empty hides the heading, divider line and text together; for example a file's
        // empty infoComment hides the status row.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setVisibility(visibility);
        text.setText(value);
    }

    // A new track's info starts at the top.
    static void refreshTrackInfoDialog(Audio515979 outer) {
        if (outer.trackInfoView != null)
            outer.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    // Dialog 3 is where fetching starts: a live stream's server status, unless its url last failed,
    // else the tags of an asset or a remote file.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Refilled from the stored fields on each showing, but only while showTrackInfo is true.
        if (id == 2 && showTrackInfo) {
            applyTrackInfo(this);
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            // A null item closes dialog 3; posted so the removal runs after this prepare call
            // returns.
            if (item == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            } else if (item.type.isLiveStream()) {
                // A null url, or the url that failed last, skips the fetch and shows the item's
                // own data.
                if (item.url != null && !item.url.equals(metadataMessage)) {
                    TrackInfoFetchTask task = new TrackInfoFetchTask(new MetadataResultListener(this, item));
                    // Stored before execute, so a cancel from the dialog always finds the task.
                    pendingTask = task;
                    task.execute(item.url);
                } else {
                    showTrackInfo(this, item, TrackInfo2.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
                try {
                    // The path joins the playlist's audio folder and the item's url: folder "a"
                    // and url "b.mp3" give "a/b.mp3".
                    AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.url);
                    pendingTask = task;
                    pendingFd = fd;
                    task.execute(fd);
                } catch (IOException e) {
                    // openFd failed, so no task runs; the pending state is cleared and the item's
                    // own data shown.
                    clearTrackInfo(this);
                    handler.post(new TrackInfoFallbackRunnable(this, item));
                }
            } else {
                // Any other item is a remote file, read by url.
                StreamInfoTask task = new StreamInfoTask(new TrackInfoCallback(this, item));
                pendingTask = task;
                task.execute(item.url);
            }
        }
    }

    // Dialog 2 is the track info view and 3 the progress dialog, whose cancel stops the fetch.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Inflated with no parent and kept, so applyTrackInfo can fill it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onPrepareDialog(2) refills
                                // only a showing that a callback started.
                                showTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task is cancelled before its descriptor is closed, then the pending
                        // state is cleared and the dialog removed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            if (pendingFd != null) {
                                try {
                                    // AssetInfoTask also closes the descriptor when it finishes,
                                    // hence the IOException being caught.
                                    pendingFd.close();
                                } catch (IOException e) {
                                    // already closed
                                }
                            }
                            clearTrackInfo(Audio515979.this);
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Listener for the live stream status fetch; it holds the screen and item until the task
     * reports.
     */
    static final class MetadataResultListener implements TrackInfoTask.Listener {
        final Audio515979 outer;
        final AudioItem item;

        MetadataResultListener(Audio515979 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReady(TrackInfo2 downloadResult) {
            Audio515979.showTrackInfo(outer, this.item, downloadResult);
        }

        @Override
        public final void onTrackInfoFailed() {
            // A failed fetch stores the item's url as the metadata message, so it is not asked again,
            // and ends in the error toast.
            this.outer.metadataMessage = this.item.url;
            Audio515979.showTrackInfo(outer, this.item, null);
        }
    }

    /**
     * Listener for the asset and remote file tag reads; success and failure both end in dialog 2.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {
        final Audio515979 outer;
        final AudioItem item;

        TrackInfoCallback(Audio515979 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReady(TrackInfo2 trackInfo) {
            // Works on the screen directly rather than posting to the handler, unlike
            // showTrackInfo.
            this.outer.removeDialog(3);
            Audio515979.clearTrackInfo(outer);
            this.outer.infoTitle = this.item.title;
            // Null, as onTrackInfoFailed passes it, blanks the artist, album and genre rows.
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            // A file has no server status, so its status row is hidden.
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.url;
            Audio515979.applyTrackInfo(outer);
            this.outer.showTrackInfo = true;
            Audio515979.refreshTrackInfoDialog(outer);
            this.outer.showDialog(2);
        }

        // A failed read shows the item's own data.
        @Override
        public final void onTrackInfoFailed() {
            onTrackInfoReady(null);
        }
    }

    /**
     * Shows the item's title and path with every other row hidden; used when no status is fetched
     * or an asset cannot be opened.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audio515979 outer;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio515979 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audio515979.clearTrackInfo(outer);
            Audio515979.refreshTrackInfoDialog(outer);
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.url;
            Audio515979.applyTrackInfo(outer);
            this.outer.showTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Posted when the status fetch fails; no info dialog follows it.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio515979 outer;

        TrackInfoErrorRunnable(Audio515979 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed and a long toast is shown.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
