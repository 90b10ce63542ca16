package com.ixlerel.dev470543.app678250;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service the player screens drive. So far it only holds the playlist that it is
 * handed; playback comes later.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** The running service, for the playlist managers' static hooks; null when none runs. */
    private static volatile AudioService instance;

    private volatile Playlist playlist;

    /**
     * Called by a playlist manager's worker thread with a fresh playlist it read. A running service
     * that holds no playlist yet, for example one started from a PendingIntent after its process
     * died, takes it. A service that holds one leaves it to the player screen to swap.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = instance;
        if (service != null && service.playlist == null) {
            service.playlist = playlist;
        }
    }

    /** The same for an expanded playlist; the manager hands over the source playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }
}
