/*
 * Answers the cache's switches: caching and auto-fetch are fixed on, and storage counts as
 * available only while external storage reports MEDIA_MOUNTED.
 */
package com.ixlerel.dev470543.app678250;

import android.os.Environment;

/** The audio cache's settings. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Cached files are kept and used. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Downloads left queued are started again. */
    public static boolean isAutoFetchEnabled() {
        return true;
    }

    /** The external storage holding the cache directory is mounted. */
    public static boolean isStorageAvailable() {
        // A read-only mount reports a different state, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
