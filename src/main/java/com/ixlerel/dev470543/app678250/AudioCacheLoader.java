/*
 * Loads a saved cache in the background. The file name arrives as an extra, read deserializes the
 * file into a fresh AudioCacheMap, and onHandleIntent registers that map and reports the outcome
 * through LocalBroadcastManager. AudioCacheUpdater reuses read for files the service does not
 * hold.
 */
package com.ixlerel.dev470543.app678250;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the cache file named by FILENAME into a map, registers it with AudioCacheService.putCache
 * and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads a map written by AudioCacheSaver.write from the app's internal files. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        // openFileInput throws FileNotFoundException before the try when the file does not exist;
        // onHandleIntent turns that into FILE_NOT_FOUND.
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            // The map has no delete callback, and putAll goes through its capacity rule: a file
            // with more entries than defaultCacheSize loses its oldest ones while being read, and
            // their files are deleted.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FILENAME");
        String result = "com.ixlerel.dev470543.app678250.AudioCacheLoader.broadcast.LOADED";
        try {
            // putCache runs only when read succeeds; after a failure no map is registered under
            // filename.
            AudioCacheService.putCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "com.ixlerel.dev470543.app678250.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            result = "com.ixlerel.dev470543.app678250.AudioCacheLoader.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FILENAME", filename);
        resultIntent.putExtra("com.ixlerel.dev470543.app678250.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.ixlerel.dev470543.app678250.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
