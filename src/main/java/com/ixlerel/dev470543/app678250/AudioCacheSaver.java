/*
 * Saves a shared cache map. onHandleIntent looks the map up by file name in AudioCacheService,
 * write serializes a snapshot of its entries into the app's private file, and the result goes out
 * as a local broadcast. AudioCacheUpdater uses write and notification as well.
 */
package com.ixlerel.dev470543.app678250;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

/**
 * Writes the map AudioCacheService.getCache holds under FILENAME to that file and answers SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes the map's entries to the app's internal file of that name. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the whole file on every write.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            synchronized (map) {
                // The entries are copied into a plain LinkedHashMap because items is an anonymous
                // subclass that refers to its AudioCacheMap, which is not Serializable. The copy
                // and the write are done under the map's lock, so no other thread changes it
                // midway.
                out.writeObject(new LinkedHashMap<>(map.items));
            }
        } finally {
            out.close();
        }
    }

    /** The notification the saver and the updater go foreground with, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /** Started with startForegroundService, so it goes foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        // The id keeps this notification apart from the one AudioCacheUpdater shows.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FILENAME");
        String result = "com.ixlerel.dev470543.app678250.AudioCacheSaver.broadcast.SAVED";
        try {
            write(this, filename, AudioCacheService.getCache(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.ixlerel.dev470543.app678250.AudioCacheSaver.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
