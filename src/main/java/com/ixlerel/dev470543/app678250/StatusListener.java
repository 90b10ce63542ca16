/*
 * A one-method callback that receives the entry's key and its new CacheItem.CacheState.
 */
package com.ixlerel.dev470543.app678250;

/** Told of every status change in an AudioCacheMap, with the entry's key. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
