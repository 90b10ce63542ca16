/*
 * Drives AudioCacheService and its helper services under Robolectric against a local HttpServer,
 * collecting every local broadcast the cache, loader and downloader send. start builds each
 * service class once and delivers later intents to it. await keeps starting whatever the services
 * queued, idles the main looper and sleeps, so downloads on worker threads can report back. Each
 * test then checks the collected broadcasts, the files on disk and the service's own state.
 */
package com.ixlerel.dev470543.app678250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cache's work as the player screens start it: intents to AudioCacheService, whose helper
 * services this test starts as the system would, against an HTTP server on 127.0.0.1 that serves
 * 5 MiB of audio, a text/html page, or audio that stalls after 3 MiB until released.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every action and extra the app uses; tests build full names as P plus a short
     * name.
     */
    private static final String P = "com.ixlerel.dev470543.app678250.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a second intent for the same service reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * LocalBroadcastManager delivers through the main looper, so entries appear only when a test
     * idles it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the slow response after 3 MiB until counted down. tearDown counts it down too, so a
     * stalled handler thread ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url reads back; a backlog of 0 uses the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length 5 << 20 is 5242880 bytes; -1 tells the server the html page has
            // no body.
            exchange.sendResponseHeaders(200, path.endsWith(".html") ? -1 : 5 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!path.endsWith(".html")) {
                    // 3 << 20 bytes now and 2 << 20 later make up the 5 MiB declared. The flush
                    // pushes the first part to the client before a slow path waits.
                    out.write(new byte[3 << 20]);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        // Waits at most 10 seconds, so a test that never releases still gets the
                        // rest of the body.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(new byte[2 << 20]);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // One filter covers all cache, loader and downloader actions, so every test reads from the
        // one received list. Listing CATEGORY_DEFAULT lets intents that carry it match, since an
        // intent with a category the filter lacks is not delivered.
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.STATUS_CHANGE", "AudioCacheLoader.broadcast.LOADED",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Every service built during the test gets onDestroy before the next test starts.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent cacheIntent(String action, String uri) {
        // Addresses AudioCacheService by class, with action AudioCache.action.<action> and the
        // remote uri in extra.FROM_URI.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /** Starts the service the intent names, as the system would, and returns it. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        // The first intent for a class builds and creates the service; every call passes a new
        // start id, counted across all services.
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService((Class<T>) Class.forName(name), intent).create());
        }
        return (T) services.get(name).withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Starts what the services start and delivers their broadcasts until count of action came. */
    private List<Intent> await(String action, int count) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Gives up after 20 seconds of wall time. Each pass starts queued services, delivers
        // broadcasts and sleeps 5 ms so worker threads can progress.
        while (all(action).size() < count) {
            assertTrue("waiting for " + action, System.currentTimeMillis() < end);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                start(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return all(action);
    }

    /**
     * Matches P plus action exactly and keeps the order of receipt.
     */
    private List<Intent> all(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    @Test
    public void downloadFetchesTheFileOnceAutoplaysAndDeleteRemovesIt() throws Exception {
        // Robolectric records the broadcast a sent PendingIntent makes in getBroadcastIntents,
        // which is how autoplay is checked below.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService cache = start(cacheIntent("DOWNLOAD", url("song.mp3"))
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        String path = await("AudioCache.broadcast.DOWNLOADED", 1).get(0).getStringExtra(P + "extra.TO_PATH");

        // Only the first request caused a DOWNLOADING; this count is checked again after the
        // repeat request.
        assertEquals(1, all("AudioCache.broadcast.DOWNLOADING").size());
        assertEquals("audio/*", accept);
        // The count of progress broadcasts for this 5 MiB body is fixed at two, so a change in how
        // often the downloader reports fails here.
        assertEquals(2, all("FileDownloader.broadcast.PROGRESS").size());
        // The file holds all 5242880 bytes the server declared.
        assertEquals(5 << 20, new File(path).length());
        assertEquals(path, cache.getFilePath(url("song.mp3")));
        assertTrue(cache.isCached(url("song.mp3")));
        // The autoplay PendingIntent has fired and is the first broadcast sent through the context
        // rather than locally.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A repeat request for a cached uri answers ALREADY_IN_CACHE with the same path and
        // downloads nothing.
        start(cacheIntent("DOWNLOAD", url("song.mp3")));
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE", 1).get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, all("AudioCache.broadcast.DOWNLOADING").size());
        // With no download running, the service has called stopForeground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // DELETE removes both the file and the entry, answering DELETED with the path that was
        // removed.
        start(cacheIntent("DELETE", url("song.mp3")));
        assertEquals(path, await("AudioCache.broadcast.DELETED", 1).get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url("song.mp3")));
    }

    @Test
    public void htmlAnswerGivesErrorAndNoFile() throws Exception {
        // The server sends text/html for .html paths, which the cache must reject as not audio.
        AudioCacheService cache = start(cacheIntent("DOWNLOAD", url("page.html")));
        await("AudioCache.broadcast.ERROR", 1);

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url("page.html")).state);
        // getFilePath still gives a path for the failed uri, but no file is there.
        assertFalse(new File(cache.getFilePath(url("page.html"))).exists());
        assertTrue(all("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // slow.mp3 stalls after 3 MiB, so the download is still running when it is cancelled.
        AudioCacheService cache = start(cacheIntent("DOWNLOAD", url("slow.mp3")));
        // One PROGRESS means the first 3 MiB have arrived.
        await("FileDownloader.broadcast.PROGRESS", 1);
        cache.cancelDownload(url("slow.mp3"));
        await("FileDownloader.broadcast.CANCELLED", 1);
        // The newest start id is the one await just gave the downloader's cancel request.
        int cancel = startId;
        // Releasing the stall lets the blocked download thread see the cancel and stop.
        release.countDown();
        // the second comes when the running download has stopped
        await("FileDownloader.broadcast.CANCELLED", 2);
        // The downloader then reaches the cancel request, which is no download and no error.
        Service downloader = services.get(FileDownloader.class.getName()).get();
        long end = System.currentTimeMillis() + 20000;
        // Polls until the downloader has called stopSelf with an id at least as high as the cancel
        // request's, meaning it has handled that request.
        while (shadowOf(downloader).getStopSelfId() < cancel) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // Delivers what the downloader broadcast while finishing, so an ERROR it sent would show
        // up in the next check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(all("FileDownloader.broadcast.ERROR").isEmpty());

        // Still only the one PROGRESS sent before the stall.
        assertEquals(1, all("FileDownloader.broadcast.PROGRESS").size());
        assertTrue(all("AudioCache.broadcast.DOWNLOADED").isEmpty());
        assertFalse(new File(cache.getFilePath(url("slow.mp3"))).exists());
        // Fixes the third STATUS_CHANGE, in order of receipt, at the CANCELLED status.
        assertEquals("CANCELLED", all("AudioCache.broadcast.STATUS_CHANGE").get(2).getStringExtra(P + "extra.STATUS"));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        // START brings the service up before any cache file is named, so the flag and status set
        // next go into the unnamed cache.
        AudioCacheService cache = start(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        cache.setItemFlag("track", true);
        cache.setItemStatus("track", CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE writes the current entries under extra.FILENAME and answers SAVED.
        start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.dat"));
        await("AudioCache.broadcast.SAVED", 1);
        // Clears the map stored for saved.dat, so the LOADED check below reads what the file held.
        AudioCacheService.putCache("saved.dat", null);

        start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.dat"));
        await("AudioCacheLoader.broadcast.LOADED", 1);
        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        // The flag and status survived the round trip through the file.
        assertTrue(loaded.isCached("track"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus("track"));

        // Entries gathered before the first file is named stay when it is named.
        cache.setCurrentFile("named.dat");
        assertTrue(cache.isCached("track"));
    }

    @Test
    public void fileDownloaderWithoutUriAnswersInvalidParameters() throws Exception {
        // The intent has only a target path and no FROM_URI, which the downloader must refuse with
        // error_invalid_parameters in extra.ERROR_MESSAGE.
        start(new Intent(app, FileDownloader.class).putExtra(P + "extra.TO_PATH", app.getFilesDir().getPath()));

        assertEquals(app.getString(R.string.error_invalid_parameters),
                await("FileDownloader.broadcast.ERROR", 1).get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
