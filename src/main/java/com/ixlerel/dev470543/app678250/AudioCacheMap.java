/*
 * Keeps per-key bookkeeping for cached tracks. Each key gets a CacheItem on its first write,
 * entries keep insertion order, and the oldest entry is evicted once the count passes capacity.
 * Paths join the public Music directory's AudioCache folder with the stored file name.
 * AudioCacheLoader and AudioCacheSaver reach into items directly.
 */
package com.ixlerel.dev470543.app678250;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by track URI. Past its capacity the oldest entry is dropped
 * and its file deleted, which deleteCallback is told of. The methods lock the map, so
 * AudioCacheSaver can write it from its own thread.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Capacity 0: any entry added is dropped again at once, so EMPTY stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public StatusListener statusListener;
    final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // A LinkedHashMap keeps insertion order by default, so eldest is the entry added first;
        // writing to an existing key does not move it.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put, putAll included. Example: at capacity 2 holding a and b,
                // putting c makes size 3, so a's file is deleted and a is removed.
                if (size() <= capacity) {
                    return false;
                }
                // eldest is still in the map at this point, so getFilePath finds its
                // cachedFileName; an entry without one gets an empty path, and nothing is deleted.
                String path = getFilePath(eldest.getKey());
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), path, deleted);
                    }
                }
                // The entry is removed even when its file is missing or the delete fails; the
                // callback hears only about files that existed.
                return true;
            }
        };
    }

    /**
     * Callers hold the lock; creating the item goes through put, so it may evict the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** The entry is downloaded and kept. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.predownloaded;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    /** A name for the key's file, unique by the key's hash. */
    public String createFileName(String key) {
        // hashCode may be negative, and toHexString gives its unsigned form. Example: a key ending
        // in /song.mp3 gives the hash's hex digits, an underscore, then song.mp3.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public synchronized String getCachedName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cachedFileName != null ? item.cachedFileName : "";
    }

    /**
     * The path of the key's file, "" when it has none. A cached file name is taken as well, as the
     * player screens pass CacheItem.cachedFileName.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A key with no entry is itself used as the name; an entry with no file name gets an empty
        // path.
        String name = item != null ? item.cachedFileName : key;
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).cachedFileName = fileName;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).predownloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        item(key).playbackPosition = position;
    }

    /**
     * The listener is called after the lock is released, so it runs without holding the map.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void updateItem(String key, int progress, CacheItem.CacheState state) {
        // These are two separately locked steps, so a listener already sees the new progress.
        setProgress(key, progress);
        setStatus(key, state);
    }

    /** Takes in the other map's entries; they replace entries under the same keys. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // putAll applies the capacity rule to each entry, so a merge may evict entries and
            // delete this map's oldest files.
            items.putAll(other.items);
        }
    }
}
