/*
 * Handles one intent at a time on IntentService's worker thread. It reads the track, folder and
 * type extras, chooses the shared folder and media-store columns, opens the source, creates the
 * destination in the way the SDK level requires, copies the bytes, sets the default and broadcasts
 * the answer. Failures from opening the source through setting the default are caught and turn the
 * answer into ERROR.
 */
package com.ixlerel.dev470543.app678250;

import android.app.IntentService;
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

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track (AUDIO_ITEM, an asset under AUDIO_FOLDER or a remote file) is
 * copied into the shared Ringtones, Notifications or Alarms folder, registered with the media
 * store as a sound of that type and made that type's default. The answer is the local broadcast
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and both answer actions are this prefix plus a short name, for example PREFIX +
     * "RINGTONE_SET"; senders and receivers must build the same strings.
     */
    private static final String PREFIX = "com.ixlerel.dev470543.app678250.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone. Any type other than notification or alarm picks
        // the Ringtones folder. For example, TYPE_ALL gets DIRECTORY_RINGTONES but none of the
        // three IS_ flags below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The name is the uri's last path segment: a uri ending in /tones/bell.mp3 gives bell.mp3.
        // It is used as the display name and, before Android 10, as the file name in the shared
        // folder.
        String name = new File(audioItem.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // For the three known types exactly one IS_ flag is true, and IS_MUSIC is false, so the
        // copy is marked as that kind of sound only.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String answer = "RINGTONE_SET";
        try {
            // An asset uri is relative to the assets root and joined to the folder when one is
            // given: folder sounds and uri bell.mp3 open sounds/bell.mp3. Other uris open as URLs,
            // where a malformed one throws MalformedURLException, an IOException.
            InputStream in = audioItem.isAsset()
                    ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + audioItem.uri : audioItem.uri)
                    : new URL(audioItem.uri).openStream();
            try {
                Uri uri;
                OutputStream out;
                // From Android 10 on, an app writes the shared folders through the media store.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The row is inserted first with RELATIVE_PATH naming the shared folder, and
                    // its uri is then opened for writing, so the media store creates the file
                    // itself.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The folder is created ahead so the FileOutputStream below has a parent; if
                    // it still cannot be made, that constructor throws and the answer becomes
                    // ERROR.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // Before Android 10 the DATA column tells the media store where the file is,
                    // and the row is inserted before the bytes are written.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    out = new FileOutputStream(file);
                }
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KiB chunks until read returns -1, writing only the count bytes
                    // of each read, since the last chunk is usually partial.
                    for (int count; (count = in.read(buffer)) != -1; )
                        out.write(buffer, 0, count);
                } finally {
                    // The output is closed before the default is set, so the whole file has been
                    // written by then.
                    out.close();
                }
                // Reached only after a complete copy; if reading or writing throws, the default is
                // left as it was.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer = "ERROR";
        }
        Intent result = new Intent(PREFIX + answer);
        // A receiver's filter must list CATEGORY_DEFAULT for this intent to match, since every
        // category of an intent must be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
