/*
 * Drives the playlist manager services under Robolectric by handing LOAD, SAVE and EXPAND intents
 * straight to onHandleIntent and CANCEL intents to onStartCommand, then checks the outcome only
 * through the local broadcasts they send. A receiver registered before each test collects the
 * broadcasts of all five manager classes into one list. received() runs the main looper, turns
 * that list into "NAME STATUS" strings and empties it, so each assertion sees only what was sent
 * since the previous one. The current playlist is set and read through static methods on the
 * manager class, so it carries over from one request to the next within a test.
 */
package com.ixlerel.dev470543.app678250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One extra-key prefix serves every manager class, while action names take each class's own
     * getActionPrefix(); the all-managers test depends on that split.
     */
    private static final String EXTRA = "com.ixlerel.dev470543.app678250.PlaylistManager.extra.";
    /**
     * Actions are built as PREFIX + "action." + name and broadcasts are expected as PREFIX +
     * "broadcast." + name.
     */
    private static final String PREFIX = Audioplayer_1590812411_31ed983fd0_PlaylistManager.getActionPrefix();
    /**
     * The file the 411 tests save to and load from; the expand request also names it, so a
     * successful expand with saving writes here.
     */
    private static final String FILE = "Audioplayer_1590812411_31ed983fd0_playlist.json";
    /**
     * All five managers: listen() registers the broadcasts of each, and
     * everyManagerSavesLoadsAndExpands runs the same request sequence against each.
     */
    private static final Class<?>[] MANAGERS = {Audioplayer_1590812395_64393d25af_PlaylistManager.class,
            Audioplayer_1590812411_31ed983fd0_PlaylistManager.class, Audioplayer_1590812424_05939a544d_PlaylistManager.class,
            Audioplayer_1590812441_f297f2a603_PlaylistManager.class, Audioplayer_1590812464_eb0db550d7_PlaylistManager.class};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver and emptied only by received().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Android matches a filter only if it holds every category the intent names, so adding
        // CATEGORY_DEFAULT keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> manager : MANAGERS) {
            // Five names for each of five classes give 25 actions; getActionPrefix is static,
            // hence invoke(null).
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(manager.getMethod("getActionPrefix").invoke(null) + "broadcast." + name);
        }
        // Registered before each test body so no broadcast from a request is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private Audioplayer_1590812411_31ed983fd0_PlaylistManager manager() {
        // create() runs onCreate only; the tests then call onHandleIntent themselves, so each
        // request runs to completion on the calling thread instead of a service worker.
        return Robolectric.buildService(Audioplayer_1590812411_31ed983fd0_PlaylistManager.class).create().get();
    }

    private static Intent request(String prefix, Class<?> manager, String action, String filename) {
        // The explicit component sends the intent to the given manager class; filename may be null
        // or empty, which the save and cancel tests rely on.
        Intent intent = new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Shorthand for the 411 manager with its own prefix.
     */
    private static Intent request(String action, String filename) {
        return request(PREFIX, Audioplayer_1590812411_31ed983fd0_PlaylistManager.class, action, filename);
    }

    /** The intent the 411 player sends after setting its template playlist. */
    private static Intent expandRequest() {
        // SAVE_AFTER_EXPANDING is true, so a successful expand is expected to broadcast
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return request("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1590812411_31ed983fd0_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1590812411_31ed983fd0_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590812411_31ed983fd0_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1590812411_31ed983fd0_track_types);
    }

    /**
     * Only id and source are set, so no tracks come from resources; tests compare the expanded
     * result to it with isSameAs, which matches by id.
     */
    private Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audioplayer_1590812411_31ed983fd0/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        return builder.build();
    }

    /** The 424 player's list, built straight from its arrays as the player does. */
    private Playlist list424(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        // Built from the 424 arrays, which hold three tracks: indexes 0 to 2 are valid and 3 is
        // not.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audioplayer_1590812424_05939a544d/playlist_2";
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        return builder.fromResources(context, R.array.Audioplayer_1590812424_05939a544d_track_files,
                R.array.Audioplayer_1590812424_05939a544d_track_titles,
                R.array.Audioplayer_1590812424_05939a544d_track_descriptions,
                R.array.Audioplayer_1590812424_05939a544d_track_types).build();
    }

    /** The broadcasts sent since the last call, as "NAME STATUS" strings. */
    private List<String> received() {
        // LocalBroadcastManager hands broadcasts over on the main looper, so the paused
        // Robolectric looper must be idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
        broadcasts.clear();
        return names;
    }

    @Test
    public void loadGivesAFreshSavedListElseNotLoadedWithItsStatus() throws Exception {
        Audioplayer_1590812411_31ed983fd0_PlaylistManager manager = manager();
        // Created before the load so the assertion further down can see the loaded list reach the
        // running service.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Nothing has been saved yet, so the load reports NOT_FOUND rather than an error.
        manager.onHandleIntent(request("LOAD", FILE));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received());

        // Non-default shuffle and repeat modes, so reading them back proves they are written to
        // the file.
        Playlist saved = list424(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        Audioplayer_1590812411_31ed983fd0_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(request("SAVE", FILE));
        manager.onHandleIntent(request("LOAD", FILE));
        // Successful requests carry no STATUS extra, hence "null".
        assertEquals(List.of("PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), received());
        Playlist read = Audioplayer_1590812411_31ed983fd0_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a new object read from the file; the next line checks that it still
        // matches the saved one by id and by tracks.
        assertNotSame(saved, read);
        assertTrue(read.isSameAs(saved) && read.hasSameTracks(saved));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.getItem(i).title, read.getItem(i).title);
            assertEquals(saved.getItem(i).description, read.getItem(i).description);
            assertEquals(saved.getItem(i).type, read.getItem(i).type);
        }
        assertSame(read, service.getPlaylist());
        // isLoading takes the manager instance; after a finished load it is expected to be false.
        assertFalse(Audioplayer_1590812411_31ed983fd0_PlaylistManager.isLoading(manager));

        // The file was just written; after sleeping 5 ms its age is at least 5 ms, over the 1 ms
        // MAX_AGE_MILLISECS, so the load is expected to report STALE.
        Thread.sleep(5);
        manager.onHandleIntent(request("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received());
    }

    @Test
    public void saveWithoutAFileNameAndACancelledLoadAnswerError() {
        Audioplayer_1590812411_31ed983fd0_PlaylistManager manager = manager();
        Audioplayer_1590812411_31ed983fd0_PlaylistManager.setCurrentPlaylist(template());
        // An empty file name makes the save fail with an ERROR broadcast and status ERROR_SAVING.
        manager.onHandleIntent(request("SAVE", ""));
        // CANCEL arrives through onStartCommand with start id 1; the load that follows is expected
        // to report CANCELLED_LOADING instead of loading.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        manager.onHandleIntent(request("LOAD", FILE));
        assertEquals(List.of("ERROR ERROR_SAVING", "ERROR CANCELLED_LOADING"), received());
    }

    @Test
    public void expandFetchesTheListedStreamsAndSavesOrStopsOnCancel() throws Exception {
        // requested opens when the server receives the fetch; released holds the reply back until
        // the test has cancelled.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch released = new CountDownLatch(1);
        // A one-element array lets the handler lambda read a status code that the test changes
        // later.
        int[] answer = {200};
        // The local server the 411 player's live stream address points at.
        HttpServer server = LocalServer.bind();
        // The handler blocks on released, so an expand running on the worker thread stays stuck in
        // the middle of its fetch.
        server.createContext("/live.m3u", exchange -> {
            requested.countDown();
            try {
                released.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = LocalServer.LIVE_M3U.getBytes();
            // Sends the body with status 200 at first and 404 once answer[0] is changed.
            exchange.sendResponseHeaders(answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Audioplayer_1590812411_31ed983fd0_PlaylistManager cancelled = manager();
            Playlist template = template();
            Audioplayer_1590812411_31ed983fd0_PlaylistManager.setCurrentPlaylist(template);
            // The expand must run off the test thread because it blocks in the server handler
            // while the test sends CANCEL.
            Thread worker = new Thread(() -> cancelled.onHandleIntent(expandRequest()));
            worker.start();
            // Waits up to 10 seconds for the fetch, so the flags below are read while the expand
            // is really in progress.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // With saving requested, the expand is expected to report expanding, loading and
            // saving at once.
            assertTrue(Audioplayer_1590812411_31ed983fd0_PlaylistManager.isExpanding(cancelled));
            assertTrue(Audioplayer_1590812411_31ed983fd0_PlaylistManager.isLoading(cancelled));
            assertTrue(Audioplayer_1590812411_31ed983fd0_PlaylistManager.isSaving(cancelled));
            // Cancel first and only then release the reply, so the expand sees the cancel when its
            // fetch returns.
            cancelled.onStartCommand(request("CANCEL", null), 0, 1);
            released.countDown();
            // Joining ensures every broadcast from the worker has been sent before received()
            // reads them.
            worker.join();
            assertEquals(List.of("ERROR CANCELLED_EXPANDING"), received());
            // A cancelled expand leaves the current playlist as the same template object.
            assertSame(template, Audioplayer_1590812411_31ed983fd0_PlaylistManager.getCurrentPlaylist());

            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            // A new manager runs the uncancelled expand; released is already open, so the server
            // answers at once.
            Audioplayer_1590812411_31ed983fd0_PlaylistManager manager = manager();
            manager.onHandleIntent(expandRequest());
            assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), received());
            Playlist expanded = Audioplayer_1590812411_31ed983fd0_PlaylistManager.getCurrentPlaylist();
            assertSame(expanded, service.getPlaylist());
            assertTrue(expanded.isSameAs(template));
            // Four items come out of the template's arrays and the served file, checked by
            // address, type and title.
            assertEquals(4, expanded.size());
            assertEquals("tone_a.wav", expanded.getUri(0));
            assertEquals(AudioItem.Type.REMOTE, expanded.getItem(1).type);
            assertEquals("http://127.0.0.1:8089/live1", expanded.getUri(2));
            assertEquals("Station one", expanded.getItem(2).title);
            assertEquals("Live stream", expanded.getItem(3).title);
            assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(3).type);
            // Loading FILE gives back the expanded tracks, which shows that the expand saved them.
            manager.onHandleIntent(request("LOAD", FILE));
            assertEquals(List.of("PLAYLIST_LOADED null"), received());
            assertTrue(Audioplayer_1590812411_31ed983fd0_PlaylistManager.getCurrentPlaylist().hasSameTracks(expanded));

            // A playlist file the server does not give fails the expand.
            answer[0] = 404;
            // With status 404 the fetch fails, and only ERROR_EXPANDING is expected, with no
            // PLAYLIST_SAVED.
            manager.onHandleIntent(expandRequest());
            assertEquals(List.of("ERROR ERROR_EXPANDING"), received());
        } finally {
            // Opening the latch again lets a handler still waiting finish if an assertion failed
            // before the release, so stop(0) does not hang on it.
            released.countDown();
            server.stop(0);
        }
    }

    @Test
    public void everyManagerSavesLoadsAndExpands() throws Exception {
        // "{}" is valid JSON that holds no playlist, which is used below to get ERROR_LOADING.
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{}".getBytes());
        }
        for (Class<?> type : MANAGERS) {
            // Each manager is built and called through reflection because the classes are handled
            // only as Class objects here.
            IntentService manager = (IntentService) Robolectric.buildService((Class<IntentService>) type).create().get();
            String prefix = (String) type.getMethod("getActionPrefix").invoke(null);
            // getDeclaredMethod finds only methods declared in the class itself, so every manager
            // must declare its own onHandleIntent.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, list424(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF));
            handle.invoke(manager, request(prefix, type, "SAVE", "list.json"));
            handle.invoke(manager, request(prefix, type, "LOAD", "list.json"));
            // A file that holds no playlist is an error, and the manager is not left loading.
            handle.invoke(manager, request(prefix, type, "LOAD", "bad.json"));
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            // No file name and no SAVE_AFTER_EXPANDING, with the 424 arrays that isExpandable
            // rejects; the expand is still expected to succeed with three items and broadcast only
            // PLAYLIST_EXPANDED.
            Intent expand = request(prefix, type, "EXPAND", "")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1590812424_05939a544d_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1590812424_05939a544d_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590812424_05939a544d_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1590812424_05939a544d_track_types);
            handle.invoke(manager, expand);
            // The class name is the assertion message, so a failure says which manager broke.
            assertEquals(type.getName(), List.of("PLAYLIST_SAVED null", "PLAYLIST_LOADED null",
                    "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED null"), received());
            Playlist expanded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertEquals(3, expanded.size());
            assertSame(type.getName(), expanded, service.getPlaylist());

            // An expand after a cancel reports the cancel alone.
            manager.onStartCommand(request(prefix, type, "CANCEL", null), 0, 1);
            handle.invoke(manager, expand);
            assertEquals(type.getName(), List.of("ERROR CANCELLED_EXPANDING"), received());
        }
    }

    @Test
    public void playlistRules() {
        // isExpandable reads a types array and a files array; the 411 arrays pass and the 424
        // arrays do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1590812411_31ed983fd0_track_types, R.array.Audioplayer_1590812411_31ed983fd0_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1590812424_05939a544d_track_types, R.array.Audioplayer_1590812424_05939a544d_track_files));

        // Same playlist and same item: by id and by address, whichever object holds them.
        Playlist list = list424(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist copy = list424(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Two lists built separately are the same by isSameAs and hasSameTracks, but not by
        // equals.
        assertTrue(list.isSameAs(copy) && !list.equals(copy) && list.hasSameTracks(copy));
        assertFalse(list.isSameAs(null) || list.isSameAs(template()));
        // same() treats two nulls as the same, and items with equal addresses as the same even
        // when they belong to different lists.
        assertTrue(AudioItem.same(list.getItem(1), copy.getItem(1)) && AudioItem.same(null, null));
        assertFalse(AudioItem.same(list.getItem(1), copy.getItem(2)) || AudioItem.same(list.getItem(1), null));
        assertFalse(list.getItem(0).isSameAs(AudioItem.empty()));

        // Valid and current index.
        assertFalse(list.isValidIndex(-1) || list.isValidIndex(3) || list.isCurrentIndex(-1));
        assertNull(list.getItem(3));
        assertEquals(-1, list.getCurrentIndex());

        // Next and previous: OFF stops at the ends, the repeat modes wrap.
        list.next(Playlist.PlaylistAdvance.MANUAL);
        assertTrue(list.isCurrentIndex(0));
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        list.next(Playlist.PlaylistAdvance.MANUAL);
        assertEquals(2, list.getCurrentIndex());
        // ONE_TRACK still moves on a manual next and wraps from 2 to 0; ALL_TRACKS wraps previous
        // from 0 back to 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.next(Playlist.PlaylistAdvance.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        // A shuffled order starts at the current track and holds each other track once.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        // Shuffling from current index 1 changes the track order, which hasSameTracks then reports
        // as different.
        list.shuffle();
        assertFalse(list.hasSameTracks(copy));
        list.next(Playlist.PlaylistAdvance.MANUAL);
        int second = list.getCurrentIndex();
        list.next(Playlist.PlaylistAdvance.MANUAL);
        int third = list.getCurrentIndex();
        // The two later indexes are sorted so the check holds for either order shuffle chose: they
        // must be 0 and 2.
        assertEquals(List.of(0, 2), second < third ? List.of(second, third) : List.of(third, second));
        list.next(Playlist.PlaylistAdvance.MANUAL);
        // With OFF the end of the shuffled order is final, and two steps back return to the
        // starting track 1.
        assertEquals(third, list.getCurrentIndex());
        list.previous();
        list.previous();
        assertEquals(1, list.getCurrentIndex());
    }
}
