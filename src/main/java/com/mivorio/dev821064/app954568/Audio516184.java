/*
 * Shows a playlist in a list and, from each row's context menu, a track-info dialog. The playlist
 * comes from a manager service: the activity asks it to load a saved file, and its local
 * broadcasts either hand back the list or ask for an expansion from resource arrays. Choosing
 * track info stores the row's item and shows progress dialog 3, whose preparation starts one of
 * three background fetches (live-stream status, tags of a packaged asset, or tags of a remote
 * file). The nested listener and runnable classes write the shared trackInfo fields on the
 * activity and then show dialog 2, or a toast on failure. pendingTask, pendingFd and pendingItem
 * describe the fetch in flight, so that cancelling dialog 3 or destroying the activity can stop
 * it.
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
 * A screen whose playlist and track info are all it holds: its callback pieces (nested at its end:
 * MetadataResultListener, TrackInfoCallback, TrackInfoFallbackRunnable and TrackInfoErrorRunnable)
 * and its playlist manager name nothing else. A row's tap does nothing.
 */
@SuppressWarnings("deprecation")
public class Audio516184 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * These fields are written by whichever result path finishes and read by applyTrackInfo; they
     * keep the last track's values until a new result overwrites all of them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True between a result being stored and dialog 2 being dismissed; onPrepareDialog(2) refills
     * the view only while it is set.
     */
    boolean showingTrackInfo;
    // The url of the live stream whose status fetch last failed; it is not asked again.
    volatile String lastBadHtml;

    /**
     * Set just before showDialog(3) and read when dialog 3 is prepared; clearTrackInfo nulls it
     * once the fetch ends.
     */
    private AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    private TrackInfoTask pendingTask;
    /**
     * Only set for asset fetches, so the cancel path can close the descriptor the task was
     * reading.
     */
    private AssetFileDescriptor pendingFd;
    /**
     * Null until dialog 2 is first created, which is why applyTrackInfo and refreshTrackInfoDialog
     * check it.
     */
    private View trackInfoView;
    /**
     * Built with the activity, so posted runnables run on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Stays null until a broadcast delivers the manager's list; the context-menu code checks for
     * that.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    /**
     * NOT_LOADED starts an expansion; LOADED or EXPANDED rebind the list to whatever the manager
     * now holds.
     */
    private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio516184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if (Audio516184_PlaylistManager.getLoadedPlaylist() != null) {
                // LOADED or EXPANDED: the manager holds the list.
                playlist = Audio516184_PlaylistManager.getLoadedPlaylist();
                // A fresh adapter is set on each delivery, with this activity passed as its
                // context and as its context-menu listener.
                recyclerView.setAdapter(new PlaylistAdapter(Audio516184.this, null, Audio516184.this,
                        playlist, R.layout.audio_list_row_audio516184));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio516184_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516184.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev821064.app954568.Audio516184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev821064.app954568.Audio516184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the LOAD request is started, so the manager's answer has a receiver
        // waiting.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // A file older than a day is stale and comes back NOT_LOADED, as does a missing one.
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516184.PlaylistManager.action.LOAD",
                null,
                this,
                Audio516184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516184_playlist.json");
        // 24 × 60 × 60 × 1000 = 86400000 milliseconds.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    // The manager expands the playlist it holds, so the empty one named after the asset folder is
    // handed over first.
    private void expandPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.prefix = "Audio516184/playlist_954568_821064_516184";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        Audio516184_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516184.PlaylistManager.action.EXPAND",
                null,
                this,
                Audio516184_PlaylistManager.class);
        // The four arrays give the files, titles, descriptions and track types that the manager
        // expands the empty list with.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516184_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516184_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516184_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516184_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516184_playlist.json");
        // Saved under the same file name that LOAD reads, so a later start within the age limit
        // gets LOADED and skips expansion.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so a late broadcast cannot reach this activity's list after it is
        // gone.
        broadcastManager.unregisterReceiver(playlistReceiver);
        if (pendingTask != null) {
            // Cancelling here stops a fetch whose result would otherwise try to show dialogs on a
            // destroyed activity.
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
        return getString(R.string.Audio516184_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is left to the shared checker, given this
        // activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        // The position comes from the adapter; a missing list or a null item means no menu entry
        // is added.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this entry, and the item id carries the row position: a press on row 4
            // adds id 4, which onContextItemSelected turns back into playlist.getItem(4).
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    // pendingItem is set before showDialog(3) because preparing dialog 3 starts the fetch from it.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Any other group, or a row that no longer resolves to an item, goes to the superclass.
        if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null) {
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Called by the stream piece with the item it was made for: a status shows dialog 2,
    // TrackInfo2.empty() (no status to ask for) the item's own data through the fallback piece, and
    // null (the fetch failed) the error piece's toast.
    static void showTrackInfo(final Audio516184 owner, final AudioItem item, final TrackInfo2 info) {
        // Pending state is dropped before any branch, so a later cancel of dialog 3 finds no task
        // and does nothing.
        clearTrackInfo(owner);
        if (info == null) {
            owner.handler.post(new TrackInfoErrorRunnable(owner));
        } else if (info == TrackInfo2.empty()) {
            owner.handler.post(new TrackInfoFallbackRunnable(owner, item));
        } else {
            // Every branch posts to the handler, so the dialog and view work runs on the handler's
            // thread whichever thread called in.
            owner.handler.post(new Runnable() {
                @Override
                public void run() {
                    owner.removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // The item title stays first; with a song title the two are split by a blank
                    // line, so item title "A" and song "B" give "A", an empty line, then "B",
                    // while an empty song title gives just "A".
                    owner.trackInfoTitle = info.getSongTitle().length() > 0
                            ? item.title + separator + separator + info.getSongTitle() : item.title;
                    owner.trackInfoArtist = "";
                    owner.trackInfoAlbum = "";
                    owner.trackInfoYear = "";
                    // Five lines joined by the line separator: online or offline (any nonzero
                    // online value counts as online), current and unique listeners, peak, maximum
                    // and bitrate.
                    owner.trackInfoShoutcast = owner.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + owner.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + owner.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + owner.getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + owner.getString(R.string.metadata_bitrate, info.bitrate);
                    owner.trackInfoDescription = item.description;
                    applyTrackInfo(owner);
                    // Set before showDialog(2), so when the dialog is created for the first time,
                    // onPrepareDialog fills the newly inflated view from these fields.
                    owner.showingTrackInfo = true;
                    refreshTrackInfoDialog(owner);
                    owner.showDialog(2);
                }
            });
        }
    }

    // The fetch is over: nothing is left to cancel.
    static void clearTrackInfo(Audio516184 owner) {
        owner.pendingTask = null;
        owner.pendingFd = null;
        owner.pendingItem = null;
    }

    // Shows the fields in the info view; a row whose value is empty is hidden.
    static void applyTrackInfo(Audio516184 owner) {
        // Before dialog 2 exists there is no view; the values wait in the fields and
        // onPrepareDialog applies them later.
        if (owner.trackInfoView == null)
            return;
        ((TextView) owner.trackInfoView.findViewById(R.id.title_text)).setText(
                owner.trackInfoTitle != null && owner.trackInfoTitle.length() > 0 ? owner.trackInfoTitle : owner.getString(R.string.track_has_no_title));
        owner.applyTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, owner.trackInfoArtist);
        owner.applyTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, owner.trackInfoAlbum);
        owner.applyTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, owner.trackInfoYear);
        owner.applyTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, owner.trackInfoShoutcast);
        owner.applyTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, owner.trackInfoDescription);
    }

    private void applyTrackInfoRow(int headingId, int lineId, int textId, String value) {
        // Heading, divider line and text share one visibility, so an empty artist hides all three
        // views and leaves no blank row.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setVisibility(visibility);
        text.setText(value);
    }

    // A new track's info starts at the top.
    static void refreshTrackInfoDialog(Audio516184 owner) {
        // Without this the scroll view would keep the offset left by the previous track.
        if (owner.trackInfoView != null)
            owner.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    // Dialog 3 is where fetching starts: a live stream's server status, unless its url last failed,
    // else the tags of an asset or a remote file.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show while info is pending display, covering the case
        // where the view was inflated after the fields were set.
        if (id == 2 && showingTrackInfo) {
            applyTrackInfo(this);
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            // With no item there is nothing to fetch; the removal is posted so it runs after the
            // current showDialog call returns.
            if (item == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            } else if (item.type.isLiveStream()) {
                // A null url, or the url that failed last time, skips the network and shows the
                // item's own data; after a failed url X, asking about X again goes straight to the
                // fallback.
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
                    // The asset path is the list's audio folder plus the item url, so folder "f"
                    // and url "t.mp3" open "f/t.mp3".
                    AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.url);
                    // The task and descriptor are recorded only after openFd succeeds, so cancel
                    // never sees a half-set state.
                    pendingTask = task;
                    pendingFd = fd;
                    task.execute(fd);
                } catch (IOException e) {
                    // An asset that cannot be opened is not an error here: the item's own title
                    // and description are shown.
                    clearTrackInfo(this);
                    handler.post(new TrackInfoFallbackRunnable(this, item));
                }
            } else {
                // Any item that is neither a live stream nor an asset is read by url.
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
                // Inflated once per creation of dialog 2, and the field keeps that view for later
                // prepares to fill.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or by cancel both end the display, so the next
                                // prepare of dialog 2 does not refill it.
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
                // No progress figure is known, so the dialog only spins until a result or a
                // cancel.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If the fetch already ended, clearTrackInfo has nulled the task and
                        // cancelling just closes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            if (pendingFd != null) {
                                try {
                                    // The descriptor is closed here because the cancelled task no
                                    // longer uses it.
                                    pendingFd.close();
                                } catch (IOException e) {
                                    // already closed
                                }
                            }
                            clearTrackInfo(Audio516184.this);
                            // Removing the dialog means the next showDialog(3) builds a new one
                            // and is prepared again with the next pending item.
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
     * Receives the live-stream status fetch result and passes it on, with its item, to
     * showTrackInfo.
     */
    static final class MetadataResultListener implements TrackInfoTask.Listener {

        final Audio516184 activity;

        final AudioItem item;

        MetadataResultListener(final Audio516184 audio, final AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReady(final TrackInfo2 result) {
            // The result is passed on through showTrackInfo together with the item this listener was
            // created for.
            Audio516184.showTrackInfo(this.activity, this.item, result);
        }

        @Override
        public final void onTrackInfoFailed() {
            // A failed fetch keeps the item's url in lastBadHtml, so it is not asked again, and ends in
            // the error toast.
            this.activity.lastBadHtml = this.item.url;
            Audio516184.showTrackInfo(this.activity, this.item, null);
        }
    }

    /**
     * Receives tag reads for assets and remote files and shows the result directly, without
     * posting through the handler.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {

        final Audio516184 activity;

        final AudioItem item;

        TrackInfoCallback(final Audio516184 audio, final AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.activity.removeDialog(3);
            Audio516184.clearTrackInfo(this.activity);

            this.activity.trackInfoTitle = this.item.title;

            // A null trackInfo still shows the dialog, with artist, album and year blank. The title
            // and description always come from the item.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }

            // Blanked so the server status from an earlier live-stream lookup does not appear
            // under a file's tags.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio516184.applyTrackInfo(this.activity);
            this.activity.showingTrackInfo = true;
            Audio516184.refreshTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
        }

        // A failed read shows the item's own data.
        @Override
        public final void onTrackInfoFailed() {
            onTrackInfoReady(null);
        }
    }

    /**
     * Posted whenever no fetch can run or an asset cannot be opened, so the dialog opens anyway
     * with the item's own data.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {

        final Audio516184 activity;

        final AudioItem item;

        TrackInfoFallbackRunnable(final Audio516184 audio, final AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // This gives the same display as a null track-info result. Only the title and description
            // come from the item, the other fields are blanked, and then dialog 2 is shown.
            this.activity.removeDialog(3);
            Audio516184.clearTrackInfo(this.activity);
            // The scroll position is reset before the fields change so the new text opens at the
            // top.
            Audio516184.refreshTrackInfoDialog(this.activity);

            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio516184.applyTrackInfo(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted only when the live-stream status fetch fails; the stored fields are left as they
     * were.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio516184 activity;

        TrackInfoErrorRunnable(final Audio516184 audio) {
            this.activity = audio;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed, and a long toast reports the failure instead of showing dialog 2.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
