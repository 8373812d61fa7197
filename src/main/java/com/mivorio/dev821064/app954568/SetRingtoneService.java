/*
 * onHandleIntent maps the requested type to a public directory, builds the MediaStore values and
 * copies the audio, and only then makes the copy the default; every exit goes through sendResult.
 * On Android Q and later the MediaStore row is inserted first and the copy is written through its
 * output stream. On older versions the copy is written to a file and inserted afterwards with its
 * absolute path. A copy that fails part way is removed, whether row or file, before ERROR is sent.
 */
package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist item the phone's ringtone, notification or alarm sound: copies its audio (an
 * asset under the playlist folder, or a remote file) into the matching public folder of external
 * storage, registers the copy with MediaStore and sets it as that type's default. The screen has
 * already refused live streams and checked storage. The outcome goes out as a local RINGTONE_SET or
 * ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extras read here and the result actions share this prefix, so an error goes out as
     * PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev821064.app954568.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // The default 0 is none of the three RingtoneManager types, so a missing type ends in the
        // default branch with an ERROR broadcast.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                sendResult("ERROR");
                return;
        }

        // The last path segment names the copy, stands in for a missing title and feeds the MIME
        // guess; "sounds/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Both start null so the catch can tell which storage path had already created something
        // to remove.
        Uri uri = null;
        File file = null;
        try {
            // Assets are read under the playlist folder when one is given: folder "Songs" and url
            // "a.mp3" open "Songs/a.mp3".
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            try {
                OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: MediaStore makes the file in the public folder and opens it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = resolver.openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The mkdirs result is not checked; if the folder is missing, the
                    // FileOutputStream throws an IOException, which the catch reports.
                    dir.mkdirs();
                    file = new File(dir, name);
                    out = new FileOutputStream(file);
                }
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                } finally {
                    // out closes before in, and each one closes even when reading or writing
                    // throws.
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // At this point only one of the two can be set, so only the half-made row or the
            // partial file is removed.
            if (uri != null)
                resolver.delete(uri, null, null);
            if (file != null)
                file.delete();
            sendResult("ERROR");
            return;
        }
        // file is set only on the older path, where the finished copy is registered now, with DATA
        // pointing at its absolute path.
        if (file != null) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // A null insert result leaves nothing to set as the default.
        if (uri == null) {
            sendResult("ERROR");
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        sendResult("RINGTONE_SET");
    }

    private void sendResult(String action) {
        Intent result = new Intent(PREFIX + action);
        // A filter must list every category the intent carries, so receivers need CATEGORY_DEFAULT
        // in theirs to get the result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
