/*
 * Lists a playlist that a background service loads or expands, and on a row's context menu fetches
 * and shows that track's details. onCreate registers a local broadcast receiver and sends a LOAD
 * request to Audio516061_PlaylistManager; a NOT_LOADED answer triggers expandPlaylist, any other
 * answer binds the manager's current playlist to the RecyclerView. Choosing "track info" stores
 * the item in pendingItem and shows progress dialog 3, and onPrepareDialog starts a status, asset
 * or stream fetch by track kind. Results land in the trackInfo* fields through showTrackInfo or
 * the nested callbacks, which show dialog 2 or a toast. pendingTask and pendingFd let a cancel or
 * onDestroy stop the running fetch, and clearTrackInfoFields drops them once a result is in.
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
 * A screen whose playlist and track info are all it holds: its callback pieces
 * (TrackInfoDialogListener, TrackInfoLoadedCallback, TrackInfoDirectRunnable and
 * TrackInfoErrorRunnable; TrackInfoLoadedCallback and TrackInfoErrorRunnable are nested here as
 * other files use their names) and its playlist manager name nothing else. A row's tap does
 * nothing.
 */
@SuppressWarnings("deprecation")
public class Audio516061 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by all instances through this static field; isParentReachable is its
     * only user.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Package-visible so the nested callbacks can write them; updateTrackInfoViews reads them into
     * dialog 2, and every result path sets all six first.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set once a result is stored and cleared only when dialog 2 is dismissed; onPrepareDialog(2)
     * refills the view only while it is true.
     */
    boolean showingTrackInfo;
    // The url of the live stream whose status fetch last failed; it is not asked again.
    volatile String lastBadHtml;

    /**
     * Read by onPrepareDialog(3) to choose what to fetch; null after clearTrackInfoFields.
     */
    private AudioItem pendingItem;
    /**
     * Held so the progress dialog's cancel and onDestroy can stop the fetch in progress.
     */
    private TrackInfoTask pendingTask;
    /**
     * Held only for asset fetches, so a cancel can close it.
     */
    private AssetFileDescriptor pendingFd;
    /**
     * Created with dialog 2 and kept, as dialog 2 is never removed; null until then.
     */
    private View trackInfoView;
    /**
     * The no-argument Handler uses the Looper of the thread creating the activity, so posted
     * runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Null until the manager answers with a playlist; guarded in both context-menu methods.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With no saved list to use, one is built from resources instead.
            if ("com.mivorio.dev821064.app954568.Audio516061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if (Audio516061_PlaylistManager.getCurrentPlaylist() != null) {
                // LOADED or EXPANDED: the manager holds the list.
                playlist = Audio516061_PlaylistManager.getCurrentPlaylist();
                // A fresh adapter each time, so an expansion after a load replaces the rows.
                recyclerView.setAdapter(new PlaylistAdapter(Audio516061.this, null, Audio516061.this,
                        playlist, R.layout.audio_list_row_audio516061));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio516061_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Local broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516061.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev821064.app954568.Audio516061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev821064.app954568.Audio516061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the request is sent means the service's answer cannot arrive with no
        // receiver.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // A file older than a day is stale and comes back NOT_LOADED, as does a missing one.
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516061.PlaylistManager.action.LOAD",
                null,
                this,
                Audio516061_PlaylistManager.class);
        // Matches the file name used by EXPAND, whose saved result is what this LOAD reads next
        // time.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516061_playlist.json");
        // 86400000 ms = 24 h × 3600 s × 1000 ms.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    // The manager expands the playlist it holds, so the empty one named after the asset folder is
    // handed over first.
    private void expandPlaylist() {
        // Builds an empty playlist whose prefix names this screen's asset folder.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.prefix = "Audio516061/playlist_954568_821064_516061";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        // Handed to the manager before EXPAND is sent, since EXPAND works on the playlist the
        // manager holds.
        Audio516061_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516061.PlaylistManager.action.EXPAND",
                null,
                this,
                Audio516061_PlaylistManager.class);
        // The manager is given resource ids rather than strings, and reads the arrays itself.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516061_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516061_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516061_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516061_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516061_playlist.json");
        // Saving means a LOAD within the next day finds this result.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Stops playlist broadcasts reaching an activity that is going away.
        broadcastManager.unregisterReceiver(playlistReceiver);
        if (pendingTask != null) {
            // The interrupt flag lets a blocked fetch stop early.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout holding the recycler.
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
        return getString(R.string.Audio516061_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides, given "material", whether the parent can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        // Row positions with no item get no menu.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6, item id set to the row position, order 0; a press on row 2 yields id 2 back
            // in onContextItemSelected.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    // pendingItem is set before showDialog(3) because preparing dialog 3 starts the fetch from it.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rechecking getItem keeps pendingItem non-null even if the playlist changed while the
        // menu was open.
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
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The pending fetch is finished on every branch, so these are dropped first.
        clearTrackInfoFields();
        if (info == null) {
            handler.post(new TrackInfoErrorRunnable(this));
        } else if (info == TrackInfo2.empty()) {
            handler.post(new TrackInfoDirectRunnable(this, item));
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dropping the progress dialog before showing the result keeps the two from
                    // stacking.
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    trackInfoTitle = info.getSongTitle().length() > 0
                            ? item.title + separator + separator + info.getSongTitle() : item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Status, listeners, peak, maximum and bitrate, one per line, shown in the
                    // shoutcast row.
                    trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    trackInfoDescription = item.description;
                    // Before dialog 2 exists this is a no-op; showDialog(2) then creates it and
                    // onPrepareDialog fills it because showingTrackInfo is already set.
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    setTrackInfoVisible();
                    showDialog(2);
                }
            });
        }
    }

    // The fetch is over: nothing is left to cancel.
    void clearTrackInfoFields() {
        // With pendingTask null, a later cancel of dialog 3 does nothing.
        pendingTask = null;
        pendingFd = null;
        pendingItem = null;
    }

    // Shows the fields in the info view; a row whose value is empty is hidden.
    void updateTrackInfoViews() {
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        applyTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        applyTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        applyTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        applyTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        applyTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void applyTrackInfoRow(int headingId, int lineId, int textId, String value) {
        // Null and empty values are treated alike and hide the heading, divider and text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setVisibility(visibility);
        // Text is replaced even for hidden rows, clearing the previous track's value.
        text.setText(value);
    }

    // The info view shows from its top, so a new track's info starts there.
    void setTrackInfoVisible() {
        if (trackInfoView != null)
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    // Dialog 3 is where fetching starts: a live stream's server status, unless its url last failed,
    // else the tags of an asset or a remote file.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Re-showing dialog 2 refreshes it from the stored fields.
        if (id == 2 && showingTrackInfo) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item == null) {
                // Removal is posted, so it runs after the showDialog call preparing the dialog
                // returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            } else if (item.type.isLiveStream()) {
                // Null urls and the url in lastBadHtml skip the network and fall back to the
                // item's data.
                if (item.url != null && !item.url.equals(lastBadHtml)) {
                    TrackInfoFetchTask task = new TrackInfoFetchTask(new TrackInfoDialogListener(this, item));
                    pendingTask = task;
                    task.execute(item.url);
                } else {
                    // A direct call; showTrackInfo still posts its display work.
                    showTrackInfo(item, TrackInfo2.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
                try {
                    // Asset path: the playlist's audioFolder, "/", then the item's url.
                    AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.url);
                    // Stored only after a successful open, so a failure leaves no task or
                    // descriptor pending.
                    pendingTask = task;
                    pendingFd = fd;
                    task.execute(fd);
                } catch (IOException e) {
                    clearTrackInfoFields();
                    // A missing asset still shows title and description.
                    handler.post(new TrackInfoDirectRunnable(this, item));
                }
            } else {
                // Everything not live and not an asset is read from its url.
                StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadedCallback(this, item));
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
                // Inflated without a root; the dialog builder attaches it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Further prepares of dialog 2 then leave the view untouched.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel is treated like OK.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // No progress is reported, so the bar is indeterminate.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // No pending task means the result already came in, and the handler does
                        // nothing more.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            if (pendingFd != null) {
                                try {
                                    // The cancelled task may never close it, so it is closed here.
                                    pendingFd.close();
                                } catch (IOException e) {
                                    // already closed
                                }
                            }
                            clearTrackInfoFields();
                            // Next showDialog(3) creates a new progress dialog.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                // Other ids go to the base class.
                return super.onCreateDialog(id);
        }
    }

    /**
     * On load, removes dialog 3, fills the activity's track info fields for the item, and shows dialog
     * 2.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoTask.Listener {

        /**
         * Activity whose fields and dialogs this callback updates.
         */
        final Audio516061 activity;

        /**
         * The item whose title and description are shown.
         */
        final AudioItem item;

        TrackInfoLoadedCallback(Audio516061 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReady(TrackInfo2 trackInfo) {
            // Called directly, on whatever thread the task uses for its result.
            this.activity.removeDialog(3);
            this.activity.clearTrackInfoFields();
            this.activity.trackInfoTitle = this.item.title;
            // A null result still shows the dialog, with the item's title and description and empty
            // artist, album and year.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // No server status for tag reads, so that row stays hidden.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackInfoViews();
            // Set before showDialog(2) so the prepare step fills the view when it has just been
            // created.
            this.activity.showingTrackInfo = true;
            this.activity.setTrackInfoVisible();
            this.activity.showDialog(2);
        }

        // A failed read shows the item's own data.
        @Override
        public final void onTrackInfoFailed() {
            // Failure reuses the null-result path.
            onTrackInfoReady(null);
        }
    }

    /**
     * Posted by showTrackInfo when the status fetch fails.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        /**
         * Activity whose progress dialog this runnable closes.
         */
        final Audio516061 activity;

        TrackInfoErrorRunnable(Audio516061 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // showingTrackInfo is untouched, and dialog 2 is not shown on this path.
            this.activity.removeDialog(3);
            // Removes dialog 3 first.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
