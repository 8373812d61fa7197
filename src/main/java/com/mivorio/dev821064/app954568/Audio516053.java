/*
 * Lists an audio playlist and, from a row's context menu, fetches and shows one track's info. The
 * playlist comes from a manager service: onCreate registers a local receiver and sends LOAD, a
 * NOT_LOADED reply makes expandPlaylist hand over an empty playlist and send EXPAND, and a LOADED
 * or EXPANDED reply puts the manager's current playlist in an adapter. Choosing the menu entry
 * stores pendingItem and shows progress dialog 3, whose preparation starts one of three tasks
 * chosen by the item's kind. Their listeners, or the runnables that showTrackInfo posts, fill the
 * trackInfo fields, clear the pending state, remove dialog 3 and then show dialog 2 or a toast.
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
public class Audio516053 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * These six strings are what dialog 2 shows. Each fetch outcome overwrites all six before
     * dialog 2 is shown, so no value from an earlier track is left behind.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set to true just before showDialog(2), so that onPrepareDialog copies the fields into the
     * view. The OK button and cancelling dialog 2 set it back to false.
     */
    boolean showingTrackInfo;
    // The url of the live stream whose status fetch last failed; it is not asked again.
    volatile String lastBadHtml;

    /**
     * The item, task and asset descriptor of the one fetch in progress. clearTrackInfo nulls all
     * three once a result arrives, and the progress dialog's cancel and onDestroy read pendingTask
     * to stop the fetch.
     */
    private AudioItem pendingItem;
    private TrackInfoTask pendingTask;
    private AssetFileDescriptor pendingFd;
    /**
     * Inflated in onCreateDialog(2). Until dialog 2 is first created it is null, and
     * applyTrackInfo and refreshTrackInfoDialog then do nothing.
     */
    private View trackInfoView;
    /**
     * Bound to the looper of the thread that builds the activity, the main thread, so the posted
     * runnables touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;
    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    /**
     * Receives the manager's three playlist broadcasts. On a first run the sequence is LOAD, then
     * NOT_LOADED, then EXPAND, then EXPANDED, which sets the adapter.
     */
    private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio516053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved playlist, so it is asked to build one from the
                // resource arrays.
                expandPlaylist();
            } else if (Audio516053_PlaylistManager.getCurrentPlaylist() != null) {
                // LOADED or EXPANDED: the manager holds the list.
                playlist = Audio516053_PlaylistManager.getCurrentPlaylist();
                // A new adapter is built for each LOADED or EXPANDED broadcast. This activity is
                // passed both as the context and as the context-menu listener.
                recyclerView.setAdapter(new PlaylistAdapter(Audio516053.this, null, Audio516053.this,
                        playlist, R.layout.audio_list_row_audio516053));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio516053_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered before LOAD is sent, so the manager's reply cannot arrive
        // unheard.
        IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516053.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev821064.app954568.Audio516053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev821064.app954568.Audio516053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // A file older than a day is stale and comes back NOT_LOADED, as does a missing one.
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516053.PlaylistManager.action.LOAD",
                null,
                this,
                Audio516053_PlaylistManager.class);
        // The same file name is passed to EXPAND, so a playlist saved there is what a later LOAD
        // reads back.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516053_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    // The manager expands the playlist it holds, so the empty one named after the asset folder is
    // handed over first.
    private void expandPlaylist() {
        // The prefix names the asset folder, and the owner is this activity's class name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.prefix = "Audio516053/playlist_954568_821064_516053";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        Audio516053_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516053.PlaylistManager.action.EXPAND",
                null,
                this,
                Audio516053_PlaylistManager.class);
        // Each extra is a resource array id that the manager reads. File, title, description and
        // type entries are presumably matched by index.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516053_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516053_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516053_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516053_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516053_playlist.json");
        // Asks the manager to write the built playlist to the file, so that a LOAD within the age
        // limit can find it.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. A running fetch is also cancelled, so that its
        // listener does not act on a destroyed activity.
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
        return getString(R.string.Audio516053_activity_title);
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
        // If no broadcast has set the playlist yet, or getItem returns null, no entry is added.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's entry, and the row position is used as the item id. For
            // example, a long press on row 4 adds an item with id 4, and onContextItemSelected
            // looks up playlist.getItem(4).
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    // pendingItem is set before showDialog(3) because preparing dialog 3 starts the fetch from it.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group-6 entries whose position still gives an item are handled here. Every other
        // menu item goes to the base class.
        if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null) {
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Called by the stream piece: a status shows dialog 2, TrackInfo2.empty() (no status to ask
    // for) the item's own data through the fallback piece, and null (the fetch failed) the error
    // piece's toast.
    static void showTrackInfo(final Audio516053 outer, final AudioItem item, final TrackInfo2 info) {
        // Cleared before anything is posted. A cancel of dialog 3 in the meantime then finds no
        // pendingTask and does nothing more than dismiss it.
        clearTrackInfo(outer);
        if (info == null) {
            outer.handler.post(new TrackInfoErrorRunnable(outer));
        } else if (info == TrackInfo2.empty()) {
            outer.handler.post(new TrackInfoFallbackRunnable(outer, item));
        } else {
            outer.handler.post(new Runnable() {
                @Override
                public void run() {
                    outer.removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // For example, the title "Radio" with the song "Tune" becomes "Radio", two
                    // line separators, then "Tune". An empty song title leaves just "Radio".
                    outer.trackInfoTitle = info.getSongTitle().length() > 0
                            ? item.title + separator + separator + info.getSongTitle() : item.title;
                    // A stream status has no tags, so the artist, album and year rows are emptied
                    // and therefore hidden.
                    outer.trackInfoArtist = "";
                    outer.trackInfoAlbum = "";
                    outer.trackInfoYear = "";
                    // Five lines joined by the line separator: the online or offline status (any
                    // non-zero online value counts as online), the current and unique listeners,
                    // the peak, the maximum and the bitrate.
                    outer.trackInfoShoutcast = outer.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + outer.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + outer.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + outer.getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + outer.getString(R.string.metadata_bitrate, info.bitrate);
                    outer.trackInfoDescription = item.description;
                    // This only reaches a view that already exists. The first time,
                    // onPrepareDialog(2) fills the view instead, because showingTrackInfo is
                    // already true.
                    applyTrackInfo(outer);
                    outer.showingTrackInfo = true;
                    refreshTrackInfoDialog(outer);
                    outer.showDialog(2);
                }
            });
        }
    }

    // The fetch is over: nothing is left to cancel.
    static void clearTrackInfo(Audio516053 outer) {
        outer.pendingTask = null;
        outer.pendingFd = null;
        outer.pendingItem = null;
    }

    // Shows the fields in the info view; a row whose value is empty is hidden.
    static void applyTrackInfo(Audio516053 outer) {
        if (outer.trackInfoView == null)
            return;
        ((TextView) outer.trackInfoView.findViewById(R.id.title_text)).setText(
                outer.trackInfoTitle != null && outer.trackInfoTitle.length() > 0 ? outer.trackInfoTitle : outer.getString(R.string.track_has_no_title));
        outer.applyTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, outer.trackInfoArtist);
        outer.applyTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, outer.trackInfoAlbum);
        outer.applyTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, outer.trackInfoYear);
        outer.applyTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, outer.trackInfoShoutcast);
        outer.applyTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, outer.trackInfoDescription);
    }

    private void applyTrackInfoRow(int headingId, int lineId, int textId, String value) {
        // For example, a trackInfoYear of "" hides the year heading, the line and the text. A null
        // value hides them in the same way.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setVisibility(visibility);
        text.setText(value);
    }

    // A new track's info starts at the top.
    static void refreshTrackInfoDialog(Audio516053 outer) {
        if (outer.trackInfoView != null)
            outer.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    // Dialog 3 is where fetching starts: a live stream's server status, unless its url last failed,
    // else the tags of an asset or a remote file.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled only while it still has content to show.
        if (id == 2 && showingTrackInfo) {
            applyTrackInfo(this);
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item == null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed. The removal is posted rather than done inside preparation.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            } else if (item.type.isLiveStream()) {
                // A live stream with a null url, or whose url matches the last failed one, skips
                // the fetch and goes straight to the item's own data.
                if (item.url != null && !item.url.equals(lastBadHtml)) {
                    TrackInfoFetchTask task = new TrackInfoFetchTask(new MetadataResultListener(this, item));
                    pendingTask = task;
                    task.execute(item.url);
                } else {
                    showTrackInfo(this, item, TrackInfo2.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
                try {
                    // The path is the playlist's audio folder, a slash, then the item's url. For
                    // example, folder "a" and url "b.mp3" give "a/b.mp3".
                    AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.url);
                    // The task and descriptor are recorded only after openFd succeeds, so a cancel
                    // can close the descriptor.
                    pendingTask = task;
                    pendingFd = fd;
                    task.execute(fd);
                } catch (IOException e) {
                    // When the asset can't be opened, the item's own title and description are
                    // still shown.
                    clearTrackInfo(this);
                    handler.post(new TrackInfoFallbackRunnable(this, item));
                }
            } else {
                // Items that are neither live streams nor assets have their url read by
                // StreamInfoTask.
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
                // Each creation of dialog 2 replaces trackInfoView with a newly inflated layout.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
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
                        // When no fetch is pending, the cancel just dismisses the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            // Only asset fetches set pendingFd. An IOException from close is
                            // swallowed.
                            if (pendingFd != null) {
                                try {
                                    pendingFd.close();
                                } catch (IOException e) {
                                    // already closed
                                }
                            }
                            clearTrackInfo(Audio516053.this);
                            // Removing the dialog means the next showDialog(3) creates and
                            // prepares a new progress dialog.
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
     * Listener for a live stream's status fetch. Both outcomes go through showTrackInfo, which
     * posts its work to the handler.
     */
    static final class MetadataResultListener implements TrackInfoTask.Listener {
        final Audio516053 outer;
        final AudioItem item;

        MetadataResultListener(Audio516053 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReady(TrackInfo2 info) {
            Audio516053.showTrackInfo(this.outer, this.item, info);
        }

        @Override
        public final void onTrackInfoFailed() {
            // A failed fetch keeps the item's url in lastBadHtml, so it is not asked again, and ends
            // in the error toast.
            this.outer.lastBadHtml = this.item.url;
            Audio516053.showTrackInfo(this.outer, this.item, null);
        }
    }

    /**
     * Listener for tag reads from an asset or a remote file. It updates the fields and shows
     * dialog 2 directly, without posting.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {
        final Audio516053 outer;
        final AudioItem item;

        TrackInfoCallback(Audio516053 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReady(TrackInfo2 info) {
            this.outer.removeDialog(3);
            Audio516053.clearTrackInfo(this.outer);
            this.outer.trackInfoTitle = this.item.title;
            // With no info, artist, album and year are blanked so that values from an earlier track
            // are not shown. Title and description always come from the item.
            if(info == null) {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            else {
                this.outer.trackInfoArtist = info.artist;
                this.outer.trackInfoAlbum = info.album;
                this.outer.trackInfoYear = info.year;
            }
            // Emptied so that the status row from an earlier stream is hidden.
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            Audio516053.applyTrackInfo(this.outer);
            // showingTrackInfo is set before showDialog(2). Dialog 3 is removed first.
            this.outer.showingTrackInfo = true;
            Audio516053.refreshTrackInfoDialog(this.outer);
            this.outer.showDialog(2);
        }

        // A failed read shows the item's own data.
        @Override
        public final void onTrackInfoFailed() {
            onTrackInfoReady(null);
        }
    }

    /**
     * Shows only the item's own title and description. It is used when there is no status to
     * fetch, the asset can't be opened, or a tag read yields no info.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audio516053 outer;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio516053 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audio516053.clearTrackInfo(this.outer);
            // This sets the same fields as the null-info case of onTrackInfo. Here
            // refreshTrackInfoDialog is called before the fields are set.
            Audio516053.refreshTrackInfoDialog(this.outer);
            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            Audio516053.applyTrackInfo(this.outer);
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Used only when a live stream's status fetch fails. It shows a long toast and no dialog 2.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio516053 outer;

        TrackInfoErrorRunnable(Audio516053 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
