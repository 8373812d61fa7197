/*
 * Tests a service that copies an audio item into a media folder and makes it the default sound for
 * one ringtone type, then reports the outcome as a local broadcast. Each call to set() hands the
 * service an item, the assets folder and a type, then idles the main looper so broadcasts reach
 * the receiver that listen() registers. The checks read each default URI back through the content
 * resolver and confirm that the file is non-empty and sits in the folder for its type. A missing
 * asset must yield only an ERROR broadcast and leave no default set.
 */
package com.mivorio.dev821064.app954568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the action and extra names, so P + "ERROR" is the service's full action
     * name.
     */
    private static final String P = "com.mivorio.dev821064.app954568.SetRingtoneService.";
    /**
     * Assets folder holding tone_low.wav and tone_high.wav, passed to the service as AUDIO_FOLDER.
     */
    private static final String FOLDER = "Audio515972/playlist_954568_821064_515972";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action of each received broadcast, in arrival order; both tests check its size and its
     * entries.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        // A broadcast matches when all of its categories are in the filter, so adding DEFAULT
        // admits broadcasts that carry it without excluding those that carry none.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so onReceive runs only when
        // set() idles it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread, so the copy is finished before
        // this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AudioItem item(String url, AudioItem.TrackType type) {
        return new AudioItem(url, "Tone", "", "", "", "", type);
    }

    @Test
    public void copiesEachTypeToItsFolderAndSetsItAsDefault() throws Exception {
        // Port 0 takes a free port; the FILE item's URL is built from getPort() after start().
        StreamServer server = new StreamServer(0);
        server.start();
        try {
            set(item("tone_low.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
            set(item("http://127.0.0.1:" + server.getPort() + "/tone.wav", AudioItem.TrackType.FILE),
                    RingtoneManager.TYPE_NOTIFICATION);
            set(item("tone_high.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop();
        }

        // folders[i] and types[i] pair by index, in the same order as the three set() calls above.
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < 3; i++) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The DATA column holds the copied file's path, e.g. a file whose parent folder is
            // named Ringtones for TYPE_RINGTONE.
            Cursor row = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
                    null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            row.close();
            assertEquals(folders[i], file.getParentFile().getName());
            // A non-zero length shows that bytes were copied, not just that an empty file was
            // made.
            assertTrue(file.length() > 0);
        }
        // One broadcast per set() call; only the third, the alarm, is checked to be RINGTONE_SET.
        assertEquals(3, results.size());
        assertEquals(P + "RINGTONE_SET", results.get(2));
    }

    @Test
    public void sendsErrorForAnItemItCannotCopy() {
        set(item("missing.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(1, results.size());
        assertEquals(P + "ERROR", results.get(0));
        // A failed copy must not set a default, so the alarm URI stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
