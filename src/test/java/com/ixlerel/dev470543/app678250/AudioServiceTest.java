/*
 * Each test gives the service a playlist built from the 411 player's resource arrays. It sends
 * action intents through the service's start command, then runs the main looper so the queued
 * local broadcasts reach the receiver and can be compared as a list. Every media player the
 * service creates is recorded, so the data source of the newest one shows whether a track was
 * streamed or read from the audio cache. The playlist object handed to the service stays shared
 * with the test, which changes its shuffle order and reads its player state directly.
 */
package com.ixlerel.dev470543.app678250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback as the player screens drive it: the service started with their intents,
 * its local broadcasts read as "NAME value". Every source is a 1 s track that prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name the service uses: broadcast actions are P plus
     * "broadcast." and extras are P plus "extra.".
     */
    private static final String P = "com.ixlerel.dev470543.app678250.";
    private static final String REMOTE = "http://127.0.0.1:8089/remote_a.wav";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as broadcasts arrive and emptied by received(), so each call sees
     * only what came since the last one.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Shadows of every MediaPlayer the service has created, oldest first; source() reads the last.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the action's last dotted segment, so P + "broadcast.STATE_CHANGED"
            // becomes STATE_CHANGED.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            Object value = null;
            // Takes the first of these extras that is present. A TRACK_CHANGED broadcast carries
            // none of them and is recorded as "TRACK_CHANGED null", and an intent with no extras
            // bundle also gives null.
            for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"})
                value = value != null ? value : intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null;
            broadcasts.add(name + " " + value);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five broadcast actions are recorded; the tests never see any other action the
        // service sends.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Every data source, including ones the tests never name, gets a 1000 ms duration and a
        // prepare delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before the service is built so that no player it creates goes unrecorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Only onCreate runs here; each send() then delivers one onStartCommand.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // LocalBroadcastManager is a single instance for the process, so a receiver left
        // registered would collect the next test's broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** The 411 player's list: the asset Tone A, the remote file Remote A and the Live stream. */
    private Playlist list(Playlist.RepeatMode repeatMode) {
        // The four arrays are read in parallel, one track per index: 0 is the asset, 1 the remote
        // file and 2 the live stream.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audioplayer_1590812411_31ed983fd0/playlist_1";
        builder.repeatMode = repeatMode;
        return builder.fromResources(context, R.array.Audioplayer_1590812411_31ed983fd0_track_files,
                R.array.Audioplayer_1590812411_31ed983fd0_track_titles,
                R.array.Audioplayer_1590812411_31ed983fd0_track_descriptions,
                R.array.Audioplayer_1590812411_31ed983fd0_track_types).build();
    }

    private static Intent intent(String action, int track) {
        return new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", track).putExtra(P + "extra.PLAYER_TYPE", 0);
    }

    private List<String> send(Intent intent) {
        // Flags 0 and start id 1; the service is already created, so this only adds a command.
        controller.withIntent(intent).startCommand(0, 1);
        return received();
    }

    private List<String> send(String action) {
        return send(intent(action, 0));
    }

    private List<String> received() {
        // Local broadcasts are posted to the main looper, so they are only delivered once it runs
        // its queued tasks.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied before clearing so the returned list is not emptied along with the shared one.
        List<String> names = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return names;
    }

    /** Lets the playing track end. */
    private List<String> ended() {
        // Advances the clock one second, the full 1000 ms every source reports, so the shadow
        // player completes and the service handles a track's end before the broadcasts are
        // drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return received();
    }

    private static List<String> playing(String title) {
        // The broadcasts of starting a new track, in send order: a track change, its title, then
        // Preparing and, since preparing takes no time, Playing.
        return List.of("TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED " + title, "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
    }

    private DataSource source() {
        // Throws if the service has created no player yet, since the index is then -1.
        return players.get(players.size() - 1).getDataSource();
    }

    @Test
    public void playsEachSourcePausesResumesSeeksAndStops() {
        Playlist list = list(Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        assertEquals(playing("Tone A"), send(intent(service.getPlayAction(), 0)));
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        // The service writes its state into the same playlist object the test holds.
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertEquals("Tone A", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Pausing ends the foreground state but keeps the track, so resuming below sends only
        // Playing, with no new track change.
        assertEquals(List.of("STATE_CHANGED Paused"), send(service.getPauseAction()));
        assertTrue(service.isPaused() && shadowOf(service).isForegroundStopped());
        assertEquals(List.of("STATE_CHANGED Playing"), send(intent(service.getPlayAction(), 0)));
        // Called directly rather than through an intent, so received() alone delivers its
        // broadcast.
        service.seekTo(500);
        assertEquals(List.of("POSITION_CHANGED 500"), received());
        assertEquals(500, service.getCurrentPosition());

        // A remote file streams from its address unless the shared audio cache holds it.
        assertEquals(playing("Remote A"), send(intent(service.getPlayAction(), 1)));
        assertEquals(DataSource.toDataSource(REMOTE), source());
        assertTrue(service.isStreaming());
        // A cache entry marked downloaded for the remote file makes the service read the local
        // copy at cache.getFilePath(REMOTE) instead of streaming it.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setFileName(REMOTE, "remote_a.wav");
        cache.setDownloaded(REMOTE, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        send(intent(service.getPlayAction(), 1));
        // Cleared right after the play so that later tests do not find this entry under the shared
        // key.
        AudioCacheService.putCache("audio_cache.dat", null);
        assertEquals(DataSource.toDataSource(cache.getFilePath(REMOTE)), source());
        assertFalse(service.isStreaming());
        assertEquals(playing("Live stream"), send(intent(service.getPlayAction(), 2)));
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8089/live.m3u"), source());

        // Stopping drops the track, so position and duration both read -1.
        assertEquals(List.of("STATE_CHANGED Stopped"), send(service.getStopAction()));
        assertTrue(service.isStopped() && !service.hasTrack() && shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleMode() {
        Playlist list = list(Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        send(intent(service.getPlayAction(), 0));
        assertEquals(playing("Remote A"), send(service.getNextAction()));
        assertEquals(playing("Live stream"), send(service.getNextAction()));
        // Next on the last track with repeat off sends nothing and keeps the Live stream current,
        // so previous then goes back to index 1.
        assertEquals(List.of(), send(service.getNextAction()));
        assertEquals(playing("Remote A"), send(service.getPreviousAction()));

        // A shuffled play order in which the Live stream follows Tone A.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Reshuffles from index 0 until one manual step lands on index 2; the order is random, so
        // this may take several passes, and each pass resets the index so the step starts from
        // Tone A.
        do {
            list.setCurrentIndex(0);
            list.shuffle();
            list.next(Playlist.PlaylistAdvance.MANUAL);
        } while (list.getCurrentIndex() != 2);
        // The service uses this same list object, so it follows the order just fixed: next from
        // track 0 is the Live stream and previous returns to Tone A.
        send(intent(service.getPlayAction(), 0));
        assertEquals(playing("Live stream"), send(service.getNextAction()));
        assertEquals(playing("Tone A"), send(service.getPreviousAction()));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(list(Playlist.RepeatMode.OFF));
        // Starts on track 1 so the first end moves to the last track and the second end has
        // nothing after it.
        send(intent(service.getPlayAction(), 1));
        assertEquals(playing("Live stream"), ended());
        assertEquals(List.of("STATE_CHANGED Stopped"), ended());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(intent(service.getPlayAction(), 2));
        // ONE_TRACK restarts the same track, sending the full set of start broadcasts again.
        assertEquals(playing("Live stream"), ended());
        // Changed while the Live stream plays; its next end wraps to Tone A at index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(playing("Tone A"), ended());
    }

    @Test
    public void aSourceThatFailsGivesAnErrorAndStopped() {
        // Setting this data source throws, so the remote file fails before preparing and no
        // Preparing state is sent.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The live stream prepares but reports an unknown error 500 ms in, inside the second that
        // ended() advances, so the error comes before the track could complete.
        breaks.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/live.m3u"), breaks);
        // With ALL_TRACKS a failing track has a next one to move to; the asserts show the service
        // stops instead.
        service.setPlaylist(list(Playlist.RepeatMode.ALL_TRACKS));
        assertEquals(List.of("TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED Remote A", "STATE_CHANGED Stopped",
                "ERROR Unable to play Remote A"), send(intent(service.getPlayAction(), 1)));

        send(intent(service.getPlayAction(), 2));
        assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play Live stream"), ended());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayBeforeTheListLoadsAsksForItAndPlaysTheTrackOnceItLoads() throws Exception {
        String file = "Audioplayer_1590812411_31ed983fd0_playlist.json";
        new Playlist.PlaylistLoader(list(Playlist.RepeatMode.OFF)).write(context, file);
        Intent load = Audioplayer_1590812411_31ed983fd0_PlaylistManager.createLoadIntent(context, file);
        // The play intent carries a pending intent for the manager's load request; the service has
        // no playlist yet, so what this send returns is not checked.
        send(intent(service.getPlayAction(), 1).putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // The service sent the pending intent, which shows as the next started service; once the
        // manager handles it, the waiting track 1 is played.
        Robolectric.buildService(Audioplayer_1590812411_31ed983fd0_PlaylistManager.class).create().get()
                .onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(playing("Remote A"), received());
    }
}
