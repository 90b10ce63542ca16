/*
 * The playback engine for the player screens. Commands arrive through onStartCommand or as direct
 * calls over the binder, and MediaPlayer callbacks drive the rest. play builds a fresh MediaPlayer
 * for each track and prepares it asynchronously; onPrepared starts it, onCompletion moves along
 * the playlist by its repeat mode, and errors end in fail. Every state change goes through
 * setState, which copies it into the playlist, keeps the service in the foreground while playing
 * and broadcasts it. Player work runs on the main thread; the static playlist hook posts its play
 * there.
 */
package com.ixlerel.dev470543.app678250;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service the player screens drive. They bind it, hand it their playlist and start
 * it with the actions below; it plays the playlist's tracks with a MediaPlayer and reports each
 * change as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * These are prefixes for the action, extra and broadcast names; senders and receivers must
     * build the same full strings.
     */
    private static final String ACTION = "com.ixlerel.dev470543.app678250.audio.action.";
    private static final String EXTRA = "com.ixlerel.dev470543.app678250.extra.";
    private static final String BROADCAST = "com.ixlerel.dev470543.app678250.broadcast.";

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** The running service, for the playlist managers' static hooks; null when none runs. */
    private static volatile AudioService instance;

    /**
     * volatile because onPlaylistLoaded sets it from a worker thread while the main thread reads
     * it.
     */
    private volatile Playlist playlist;

    /**
     * The track a PLAY asked for before the service had a playlist. It plays when a playlist
     * arrives through the hooks, unless auto resume was turned off meanwhile.
     */
    public int startTrack;
    /**
     * Set by a PLAY that arrives before any playlist; the posted runnable clears it, so the
     * pending track plays only once.
     */
    private volatile boolean autoResume;

    /**
     * A main-thread handler: the playlist hook posts through it so that play, and with it the
     * MediaPlayer, runs only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * setState keeps playlist.playerState in step with this field.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Taken from each command's PLAYER_TYPE extra and sent along with every STATE_CHANGED
     * broadcast.
     */
    private int playerType;

    /**
     * Called by a playlist manager's worker thread with a fresh playlist it read. A running service
     * that holds no playlist yet, for example one started from a PendingIntent after its process
     * died, takes it and plays the track that PendingIntent asked for. A service that holds one
     * leaves it to the player screen to swap.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        final AudioService service = instance;
        // Only the first playlist after start is taken, and the runnable then plays startTrack.
        // Example: a PLAY with TRACK_INDEX 3 and no playlist sets startTrack to 3, and the
        // manager's later call here plays track 3.
        if (service != null && service.playlist == null) {
            service.playlist = playlist;
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoResume) {
                        service.autoResume = false;
                        service.play(service.startTrack);
                    }
                }
            });
        }
    }

    /** The same for an expanded playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the hook sees only a created service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before instance is cleared.
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service.
        return new LocalBinder<AudioService>(this);
    }

    /**
     * PLAY plays the TRACK_INDEX track of the playlist, or resumes it when it is the paused one.
     * NEXT and PREVIOUS move through the playlist's play order, so they follow its shuffle mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent may be null; then action is null, no branch matches and nothing plays.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null)
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            if (playlist == null) {
                // Started from a PendingIntent after the process died: the player's manager is
                // asked to load the playlist, and onPlaylistLoaded plays the track.
                startTrack = track;
                autoResume = true;
                // This PendingIntent is what reaches the player's manager; without it, nothing
                // here asks for a playlist.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
            } else if (state == PlaybackState.Paused && AudioItem.same(playlist.getItem(track), currentItem)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // An index out of range falls back to the first track.
                play(playlist.isValidIndex(track) ? track : 0);
            }
        } else if (getPauseAction().equals(action)) {
            // A PAUSE that arrives while Preparing or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if ((getNextAction().equals(action) || getPreviousAction().equals(action)) && playlist != null) {
            int index = playlist.getCurrentIndex();
            if (getNextAction().equals(action))
                playlist.next(Playlist.PlaylistAdvance.MANUAL);
            else
                playlist.previous();
            // Nothing restarts when the playlist did not move, such as NEXT at the end of a list
            // that does not repeat.
            if (playlist.getCurrentIndex() != index)
                play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: a killed service is not restarted by the system, so playback comes
        // back only through a new PLAY.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track from its start: an asset from the app's assets under the playlist folder,
     * a remote file from the shared audio cache when it holds it, else by streaming its address.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // No playlist, or no item at that index, ends playback; onCompletion passes -1 to reach
        // this case.
        if (item == null) {
            stop();
            return;
        }
        // The previous player is released before the new one is made, so only one exists at a
        // time.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // These broadcasts go out before the data source is set, so screens show the new track
        // even when it then fails.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder songs and uri a.mp3 open songs/a.mp3; with no folder, the uri is
                // the whole asset path.
                AssetFileDescriptor fd = getAssets().openFd(!TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own reference once setDataSource returns, so the
                // descriptor can be closed here.
                fd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Set before setDataSource, so isStreaming tells how this track was attempted even
                // if it fails.
                streaming = cache == null || !cache.isCached(item.uri);
                player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
            }
            // Asynchronous: onPrepared starts playback, and onError reports a failure.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; while a screen is still bound, it lives on until
        // unbound.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stopped first: the player screens clear their title on Stopped, and then show the error. */
    private void fail() {
        String title = getNowPlayingText();
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    /** The playlist keeps the state too: the rows show it. A notification is shown while playing. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        if (newState == PlaybackState.Playing) {
            // startForeground with the same id replaces the notification, so a new track updates
            // its title.
            startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, "audio_player")
                    .setContentTitle(getNowPlayingText())
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .build());
        } else if (newState != PlaybackState.Preparing) {
            // Preparing leaves the foreground state alone, so moving from one track to the next
            // keeps the notification; Paused and Stopped remove it.
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** ONE_TRACK plays the track again, ALL_TRACKS goes on and wraps, OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK skips the advance and replays the current index.
        if (playlist != null && playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            int index = playlist.getCurrentIndex();
            playlist.next(Playlist.PlaylistAdvance.MANUAL);
            // Under OFF the playlist does not move past its last track.
            if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == index) {
                // Example: three tracks at index 2; OFF leaves the index at 2 and stops here,
                // while ALL_TRACKS moves to 0 and plays it.
                stop();
                return;
            }
        }
        // With no playlist, -1 makes play stop the service.
        play(playlist != null ? playlist.getCurrentIndex() : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    public String getPlayAction() {
        // onStartCommand compares each incoming action with these strings.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player, so the current track keeps playing.
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        // Passing false before a playlist arrives cancels the pending startTrack.
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track plays from its address rather than from a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is loaded: it plays or is paused. */
    public boolean hasTrack() {
        // Preparing counts as no track, so position and duration are never asked of a player that
        // is not yet prepared or is released.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** May be null; it stays set after the track stops. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or R.string.no_track when there is none. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /** In ms; -1 with no track loaded. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 with no track loaded. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Listeners get the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is the default.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored without a playlist; the mode lives in the playlist, so a new playlist brings its
        // own.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
