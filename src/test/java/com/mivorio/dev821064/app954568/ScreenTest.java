/*
 * Runs each screen class from Built.SCREENS through its user-facing jobs under Robolectric:
 * expanding and reloading the playlist, playback controls and seeking, shuffle and repeat modes,
 * track-info dialogs, setting sounds, sharing, cancelling an offline copy, recreation, up
 * navigation and an interstitial on restart. Each test starts from a fully set-up screen, with a
 * StreamServer started in setUp and stopped in tearDown. After each user action, host.run() is
 * called so that AppHost's services and queued work catch up before the assertions. Track-info
 * tests poll because the fetch task runs on a real thread, and SilentServer holds connections open
 * on the stream port to keep a fetch pending. Row menu actions use RoboMenuItem, with the group id
 * picking the action and the item id the row.
 */
package com.mivorio.dev821064.app954568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StreamServer;

// Every job of a screen, for each built screen on its own playlist.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The first element of each parameter array is the screen's simple name; the constructor
     * receives it as id, which also names the screen's resources.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Built.SCREENS) {
            screens.add(new Object[] {screen.getSimpleName(), screen});
        }
        return screens;
    }

    private final String id;
    /**
     * asSubclass in the constructor throws ClassCastException if a listed class is not a
     * MivorioActivity.
     */
    private final Class<? extends MivorioActivity> screenClass;
    /**
     * One host per test, kept across restarts and recreation, which run its queued work and hold
     * the audio and cache services the assertions read.
     */
    private AppHost host;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity activity;
    /**
     * Tests that need a dead or silent stream port stop this server themselves before opening
     * SilentServer on the same port.
     */
    private StreamServer server;
    // The screen's own playlist.
    private String[] titles;
    /**
     * Parallel to titles by row position.
     */
    private String[] descriptions;

    public ScreenTest(String id, Class<?> screenClass) {
        this.id = id;
        this.screenClass = screenClass.asSubclass(MivorioActivity.class);
    }

    @Before
    public void setUp() throws Exception {
        server = new StreamServer();
        server.start();
        host = new AppHost();
        start();
        // Read after start because array needs the activity's resources.
        titles = array("titles");
        descriptions = array("descriptions");
    }

    private String[] array(String name) {
        // Looks up a resource named id + "_track_" + name, e.g. "Audio515972_track_titles"; unlike
        // PlaylistManagerTest.array this has no fallback, so a missing array yields id 0 and
        // getStringArray throws.
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                id + "_track_" + name, "array", activity.getPackageName()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() {
        // setup() drives the activity through create, start and resume and makes it visible;
        // host.run() then lets the playlist expand or load finish.
        controller = Robolectric.buildActivity(screenClass).setup();
        activity = controller.get();
        host.run();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so tests
        // only use rows on screen.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(id);
        // An item not in the toolbar menu, such as android.R.id.home, is passed as a bare
        // RoboMenuItem with that id.
        activity.onOptionsItemSelected(item != null ? item : new RoboMenuItem(id));
        host.run();
    }

    private void contextItem(int group, int position) {
        // The item id is the row and the group id the action; group 6 with id 4, for example, asks
        // for the info of the live stream in row 4.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private void play(int position) {
        row(position).performClick();
        host.run();
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndALaterStartLoadsIt() throws Exception {
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(titles[0], rowTitle(0));
        assertEquals("No track playing", text(R.id.track_title));
        // The file name has the same form as the one PlaylistManagerTest expects, id +
        // "_playlist.json".
        File saved = new File(activity.getFilesDir(), id + "_playlist.json");
        assertTrue(saved.exists());

        // A later start shows what the file holds.
        controller.pause().stop().destroy();
        host.run();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Edits the saved title so that the next start shows "Saved tone" only if it loaded the
        // file instead of expanding the arrays again.
        Files.write(saved.toPath(), json.replace(titles[0], "Saved tone").getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals("Saved tone", rowTitle(0));

        // Refresh expands the arrays again.
        menu(R.id.refresh);
        // Refresh replaced the edited title with the one from the array and saved again, which
        // leaves the manager's status at SAVED.
        assertEquals(titles[0], rowTitle(0));
        // The manager class is found by name, as the screen's class name plus "_PlaylistManager".
        assertEquals(PlaylistStatus.SAVED,
                PlaylistManagerTest.status(Class.forName(screenClass.getName() + "_PlaylistManager"), activity));
    }

    @Test
    public void tappingARowPlaysIt() {
        play(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        // The total time of the track in row 1, shown as minutes and seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // The playing row is marked activated in the list.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void pauseResumeAndStop() {
        play(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertTrue(visible(R.id.pause));
        // Stop comes from the toolbar menu, not a button, and resets the shown position to 0:00.
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void previousAndNextButtons() {
        play(1);
        click(R.id.next);
        assertEquals(titles[2], host.audioService.getCurrentItem().title);
        click(R.id.prev);
        // Starting from row 2 after next, two prev clicks reach row 0.
        click(R.id.prev);
        assertEquals(titles[0], host.audioService.getCurrentItem().title);
        assertEquals(titles[0], text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would, at 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        // The track plays on from there.
        assertTrue(host.audioService.getPosition() >= 1500 && host.audioService.getPosition() < 2000);
        // Any position from 1500 to 1999 ms is shown as 0:01, since only whole seconds appear.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreSetShownAndKept() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The repeat indicator cycles: the first click repeats one track and the second repeats
        // all, as the toasts show.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        // Leaves shuffle on and repeat on one track before the restart, so the new screen shows
        // whether both modes were kept.
        menu(R.id.repeat_mode_single);

        controller.pause().stop().destroy();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

        // No track has played in this test, so there is nothing to scroll to.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    // The info dialog (2) once the track-info task has reported; the task runs on a real thread.
    private AlertDialog awaitInfoDialog() throws InterruptedException {
        // 2000 rounds with 10 ms sleeps bound the wait to about 20 seconds plus the time spent in
        // host.run().
        for (int i = 0; i < 2000; i++) {
            host.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The check is for the support AlertDialog; the platform ProgressDialog shown while
            // fetching is not one, so it is passed over.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field gives null, so tests can assert that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsProgressThenTheAssetsInfo() throws Exception {
        // Row 0 is an asset track, so its info comes from the asset and the screen's arrays.
        contextItem(6, 0);
        AlertDialog info = awaitInfoDialog();
        assertEquals(titles[0], dialogText(info, R.id.title_text));
        assertEquals(descriptions[0], dialogText(info, R.id.description_text));
    }

    // Robolectric prepares a managed dialog only when it creates it, so each dialog check below
    // starts from a new screen.
    @Test
    public void liveStreamInfoComesFromItsServersStatusPage() throws Exception {
        contextItem(6, 4);
        AlertDialog info = awaitInfoDialog();
        String separator = System.getProperty("line.separator");
        // The title holds the item's title, a blank line, then the tone name the stream server
        // reports.
        assertEquals(titles[4] + separator + separator + StreamServer.TONE_NAME,
                dialogText(info, R.id.title_text));
        assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Server online"));
    }

    @Test
    public void trackInfoOfAFailingServerShowsTheItemsOwnData() throws Exception {
        // With the server stopped, the status page cannot be read, so the dialog falls back to the
        // item's title and description and hides the server text.
        server.stop();
        contextItem(6, 4);
        AlertDialog info = awaitInfoDialog();
        assertEquals(titles[4], dialogText(info, R.id.title_text));
        assertNull(dialogText(info, R.id.shoutcast_text));
        assertEquals(descriptions[4], dialogText(info, R.id.description_text));
    }

    // The screens whose code reads a file's artist, album and year; the others never show them.
    private static final Set<Class<?>> TAG_SCREENS = new HashSet<>(Arrays.asList(
            Audio515803.class, Audio515926.class, Audio515968.class, Audio516060.class, Audio516068.class,
            Audio516168.class, Audio516210.class, Audio516211.class, Audio516325.class));

    @Test
    public void trackInfoOfATaggedFileShowsItsArtistAlbumAndYear() throws Exception {
        // Position 3 is the remote file.
        String url = array("files")[3];
        // Registers tags for the remote file's URL with the shadow retriever; the dialog shows
        // them only on TAG_SCREENS.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Far Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bars Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextItem(6, 3);
        AlertDialog info = awaitInfoDialog();
        boolean readsTags = TAG_SCREENS.contains(screenClass);
        assertEquals(readsTags ? "Bars Band" : null, dialogText(info, R.id.artist_text));
        assertEquals(readsTags ? "Far Album" : null, dialogText(info, R.id.album_text));
        assertEquals(readsTags ? "1999" : null, dialogText(info, R.id.year_text));
    }

    // A server that takes connections on the stream's port and answers only when closed.
    private static final class SilentServer implements AutoCloseable {
        final ServerSocket socket;
        /**
         * Holds the accepted sockets so close can end them; it is a copy-on-write list because the
         * accept thread adds to it while close may be iterating.
         */
        final List<Socket> accepted = new CopyOnWriteArrayList<>();

        SilentServer() throws IOException {
            // Binds the stream server's default port on loopback with a backlog of 5; this fails
            // while StreamServer still holds the port, so callers stop it first.
            socket = new ServerSocket(StreamServer.DEFAULT_PORT, 5, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(() -> {
                try {
                    // accept blocks until a client connects; the loop ends when close makes accept
                    // throw.
                    while (true) {
                        accepted.add(socket.accept());
                    }
                } catch (IOException e) {
                    // Closed.
                }
            });
            // A daemon thread, so one left blocked in accept cannot keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void close() throws IOException {
            // Closing the listening socket ends the accept loop; closing the accepted sockets then
            // lets the pending fetch see its connection end.
            socket.close();
            for (Socket s : accepted) {
                s.close();
            }
        }
    }

    // The screen's running track-info task.
    private TrackInfoTask pendingTask() {
        // Rendition.field needs exactly one TrackInfoTask field in the screen class; it reads null
        // once the screen has dropped the task.
        return (TrackInfoTask) Rendition.field(activity, TrackInfoTask.class);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        server.stop();
        TrackInfoTask task;
        try (SilentServer silent = new SilentServer()) {
            // The item is built by hand instead of through contextItem, so that host.run() does
            // not run before the progress dialog and the task are checked.
            RoboMenuItem item = new RoboMenuItem(4);
            item.setGroupId(6);
            activity.onContextItemSelected(item);
            task = pendingTask();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            // Cancelling the progress dialog should cancel the task and clear the screen's
            // reference to it.
            progress.cancel();
            host.run();
            assertTrue(task.isCancelled());
            assertNull(pendingTask());
        }
        // Waits up to about 5 seconds for the task's thread to finish after the silent server
        // closes, then checks that no info dialog appeared.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            host.run();
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void soundItemsGoThroughThePermissionStepsToSetRingtoneService() {
        // Storage is mounted but WRITE_SETTINGS is denied, so confirming the ringtone must first
        // open the system settings page.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextItem(1, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With the setting now allowed, the settings result leads the screen to request the
        // storage permission, with request code 1.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered to the screen directly, as granted.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // Once both are allowed the other sounds are set at once.
        contextItem(2, 1);
        // Groups 2 and 3 set the notification and alarm sounds, as the ringtone types asserted
        // below show.
        contextItem(3, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundItemsRefuseALiveStreamAndMissingStorageOrTelephony() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 4 is the live stream, which is refused before any other check.
        contextItem(1, 4);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

        // Without phone service a ringtone is refused, even with storage available.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextItem(1, 0);
        assertEquals("A ringtone can't be set on a device without phone service", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(2, 0);
        assertEquals("Can't set the notification sound: external storage is not available",
                ShadowToast.getTextOfLatestToast());
        // None of the refused requests started a service.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        play(0);
        // Share sends the title of the track now playing.
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + titles[0], share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The row menu's cache actions need the cache service that the screen binds.
    @Test
    public void cancellingAQueuedOfflineCopyFromTheRowMenuStopsItsDownload() {
        // Position 3 is the remote file, the one a download can be queued for.
        String url = array("files")[3];
        host.cacheService.download(url);
        RoboMenuItem cancel = new RoboMenuItem(3);
        // Group 13 with item 3 is the row menu's cancel of that row's offline copy.
        cancel.setGroupId(13);
        activity.onContextItemSelected(cancel);

        // The first started service is the queued download itself; the second is the cancel
        // request for the same URL.
        assertEquals(FileDownloader.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.mivorio.dev821064.app954568.FileDownloader.action.CANCEL", stop.getAction());
        assertEquals(url, stop.getStringExtra("com.mivorio.dev821064.app954568.extra.FROM_URI"));
    }

    @Test
    public void recreationKeepsThePendingTrackInfoTheListPositionAndPlayback() throws Exception {
        play(1);
        RecyclerView list = list();
        list.scrollToPosition(4);
        host.run();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // first > 0 gives the check after recreation meaning, since a list reset to the top would
        // show row 0.
        assertTrue(first > 0);
        server.stop();
        try (SilentServer silent = new SilentServer()) {
            RoboMenuItem item = new RoboMenuItem(4);
            item.setGroupId(6);
            activity.onContextItemSelected(item);
            // Recreates while the fetch for row 4 is pending against the silent server.
            controller.recreate();
            activity = controller.get();
            host.run();
            // Android shows the saved progress dialog again; Robolectric keeps no managed dialogs
            // across recreation, so the test does it.
            activity.showDialog(3);
        }
        // The fetch started again after recreation ends when the server goes away.
        AlertDialog info = awaitInfoDialog();
        // The info dialog still shows the right row after recreation.
        assertEquals(titles[4], dialogText(info, R.id.title_text));
        // The list comes back at the same scroll position.
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(visible(R.id.pause));
    }

    // Android prepares the saved progress dialog again before the playlist is loaded again.
    @Test
    public void assetTrackInfoCutOffByRecreationIsPreparedBeforeThePlaylistIsBack() {
        // Row 0 is an asset track; the recreation follows before host.run(), so the new screen has
        // no playlist yet.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        controller.recreate();
        activity = controller.get();
        // The dialog is shown before host.run(), so it is prepared before the playlist is back;
        // the list must still fill to its 5 rows afterwards.
        activity.showDialog(3);
        host.run();
        assertEquals(5, list().getAdapter().getItemCount());
    }

    // Audio515972 is the parent: it shows no up button; every other screen goes up to it.
    @Test
    public void upGoesToTheFirstScreen() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Only the parent screen has no navigation icon, so the test ends here for it.
        if (screenClass == Audio515972.class) {
            assertNull(toolbar.getNavigationIcon());
            return;
        }
        assertNotNull(toolbar.getNavigationIcon());
        menu(android.R.id.home);
        assertEquals(new ComponentName(activity, Audio515972.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        // Going up also finishes the current screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInterstitialOnRestartPausesPlaybackUntilItCloses() {
        play(0);
        // Stopping and restarting the screen goes through onRestart, where the interstitial pauses
        // the track.
        controller.pause().stop();
        controller.restart().start().resume();
        host.run();
        assertTrue(host.audioService.isPaused());
        // Closing the ad resumes the same track and leaves the ad container empty.
        InterstitialAd.dismiss();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles[0], host.audioService.getCurrentItem().title);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }
}
