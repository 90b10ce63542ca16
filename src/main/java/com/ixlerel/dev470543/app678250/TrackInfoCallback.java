/*
 * One-method callback, implemented by TrackInfoLoadCallback to fill the player screen's track
 * info.
 */
package com.ixlerel.dev470543.app678250;

/** Receives a track's tags; info is null when it has none. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
