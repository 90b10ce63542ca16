/*
 * A serializable record of one cached track: its CacheState, whether it was predownloaded, its
 * file name, its download progress and its playback position.
 */
package com.ixlerel.dev470543.app678250;

import java.io.Serializable;

/** One entry of an AudioCacheMap: the state of a track and the file it is cached in. */
public class CacheItem implements Serializable {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new item starts at NONE with no file.
     */
    public CacheState state = CacheState.NONE;
    /** The file is downloaded and kept. */
    public boolean predownloaded;
    /** Name of the cached file in the cache directory. */
    public String cachedFileName;
    public int progress;
    public int playbackPosition;

    public static CacheItem empty() {
        // A fresh instance on each call, so callers may change it without affecting anyone else.
        return new CacheItem();
    }
}
