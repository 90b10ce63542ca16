/*
 * Marks one downloaded track in a cache file and saves it. It prefers the live map from
 * AudioCacheService, so that map's listeners see the change. When no map is held it reads the
 * file, and it starts an empty map when there is no file yet. It then answers with a local
 * broadcast.
 */
package com.ixlerel.dev470543.app678250;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME: in its map when
 * AudioCacheService holds one, else in the map read from the file, then writes the file. Answers
 * SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it goes foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.KEY");
        String path = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.PATH");
        String result = "com.ixlerel.dev470543.app678250.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A map read from the file here is only written back, not registered with
            // AudioCacheService.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the first download starts a new cache.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the name is kept, because getFilePath joins it to getDirectory. Example: a PATH
            // ending in AudioCache/x_song.mp3 stores x_song.mp3.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setStatus also notifies the live map's statusListener when one is set.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            result = "com.ixlerel.dev470543.app678250.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so the receiver gets KEY and the autoplay data back.
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
