/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a stored playlist
 * and, when a positive maximum age is given, rejects one that is too old. EXPAND builds a new
 * playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist to a file. Each step writes its status to SharedPreferences, so the static isLoading,
 * isSaving and isExpanding helpers can query it from any context. The current playlist sits in a
 * static field shared with setCurrentPlaylist and getCurrentPlaylist, and CANCEL is handled in
 * onStartCommand so it can reach work already running.
 */
package com.ixlerel.dev470543.app678250;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audioplayer_1590812424_05939a544d_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that holds the single STATUS key written by saveStatus
     * and read by readStatus.
     */
    private final static String PREFS_NAME = "com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager";
    private final static String ACTION_PREFIX = "com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.";
    /**
     * Default maximum playlist age for LOAD: 24*60*60*1000 = 86,400,000 ms.
     */
    private final static long ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives a service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist; EXPAND uses it as its source and SAVE writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the main thread reads them in onDestroy and onStartCommand
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only to true, by CANCEL; it is checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so it always refers to the latest store operation;
     * onDestroy and CANCEL use it to stop that operation.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1590812424_05939a544d_PlaylistManager() {
        super("Audioplayer_1590812424_05939a544d_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the store is left alone, so a write is not switched to cancel
        // mode; otherwise a pending or running load is set to CANCEL.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PREFIX.concat("action.CANCEL").equals(action)) {

                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // After stopSelf the service is destroyed, and onDestroy runs its own cancel
                // checks on whatever is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null intent, or any action other than LOAD, EXPAND or SAVE, does nothing. Each failure or
     * cancellation path sets a status before broadcasting, because broadcastError and
     * broadcastPlaylistNotLoaded copy the current status into the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PREFIX.concat("action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME");
                // Defaults to one day; createLoadIntent passes 0, which turns the age check off in
                // loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY);
                final Playlist playlist;

                // A null or empty filename fails at once with ERROR_LOADING, and no read is
                // attempted.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after the read: loadPlaylist returns null and leaves the
                // status at LOADING when the store was cancelled without failing, so this check
                // gives that case CANCELLED_LOADING. The expander test can only be true if this
                // instance ran an expansion earlier.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result carries the status loadPlaylist set (STALE, NOT_FOUND,
                // ERROR_LOADING).
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }

            } else {
                if (ACTION_PREFIX.concat("action.EXPAND").equals(action)) {

                    setStatus(PlaylistStatus.EXPANDING);
                    // Reading the static field once keeps a single source for the whole branch,
                    // even if setCurrentPlaylist is called meanwhile.
                    final Playlist source = currentPlaylist;

                    if (source != null) {
                        final String sourcePlaylistId = source.id;
                        // All four ids default to 0 when absent; each must name a string-array
                        // resource, because getStringArray is called with every one.
                        final int filesResId = intent.getIntExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesResId = intent.getIntExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descriptionsResId = intent.getIntExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME");
                        // The playlist is saved only when the boolean extra is true (its default
                        // is false) and the filename is not the empty string.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        final Playlist playlist;

                        // A CANCEL that arrived before this point stops the expansion before any
                        // resources are read.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, source.id);
                            return;
                        } else if (source != null) {

                            Resources resources = getResources();

                            if (resources != null) {

                                // The new expander keeps the source's id and name and, just below,
                                // its author, artwork, description and genre; the tracks come from
                                // the four arrays.
                                playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);

                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.author = source.author;
                                    playlistExpander.artwork = source.artwork;
                                    playlistExpander.description = source.description;
                                    playlistExpander.genre = source.genre;

                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }

                            } else {
                                playlist = null;
                            }

                        } else {
                            playlist = null;
                        }

                        // A CANCEL during expand() marks the expander cancelled, and the result is
                        // then discarded even if build() returned a playlist.
                        if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                            return;
                        }

                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told first, then broadcastPlaylistExpanded makes the
                            // result the current playlist before sending, and only after that is
                            // the optional save done.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                broadcastPlaylistExpanded(playlist);
                            }

                            // if asked to, with a non-empty filename, save the expanded playlist
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }

                } else
                    if (ACTION_PREFIX.concat("action.SAVE").equals(action)) {
                    // SAVE writes the static current playlist; if none is set, savePlaylist ends
                    // in ERROR_SAVING with the given filename.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME"));
                }
            }
        }
    }

    /**
     * Keeps the in-memory copy that broadcasts read and persists it so other components can query
     * it through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns the playlist with status FRESH, or null with STALE, NOT_FOUND or ERROR_LOADING; a
     * cancelled read that did not fail returns null and leaves the status unchanged. Example with
     * maxAge 86,400,000: a file stamped two days ago has age 172,800,000, which exceeds it, so the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Taken before the read, so the time spent reading does not add to the age.
                final long now = System.currentTimeMillis();

                playlistStore.read(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;

                    // A max age of 0 or less skips the check; a negative age, from a timestamp
                    // later than now, counts as stale.
                    if (maxAge > 0) {
                        // check if the playlist file is still fresh enough to live
                        if ((age < 0) || (age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Only a fresh playlist reaches AudioService; for a stale one getPlaylist is
                    // never called.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Succeeds only with a non-null playlist, a non-empty filename and a write that throws no
     * IOException; it then sets SAVED and broadcasts PLAYLIST_SAVED. Every other path falls
     * through to ERROR_SAVING and an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);
            // Putting the writer in playlistStore makes onDestroy and CANCEL act on this save,
            // though onDestroy skips it while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // fail
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Does nothing for a null playlist; otherwise it sends PLAYLIST_LOADED with the filename and
     * the playlist id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Besides setCurrentPlaylist, currentPlaylist changes only here and in
            // broadcastPlaylistExpanded, and only for a non-null playlist.
            currentPlaylist = playlist;

            intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Sent for a load that returned null without being cancelled, so the STATUS extra tells
     * listeners whether the cause was STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * STATUS is always included; FILENAME and PLAYLIST_ID are added only when non-null, so
     * receivers must allow either one to be missing.
     */
    private void broadcastError(String filename, String sourcePlaylistId) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", filename);
        }
        if (sourcePlaylistId != null) {
            intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcaster.sendBroadcast(intent);
        }

    }

    /**
     * commit() writes synchronously, so the status is stored before the caller's next step; every
     * setStatus call runs this on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so the answer reflects the last status any instance set, even
     * after the service has stopped; LOADING and EXPANDING both count.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts here as well as in isLoading.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no STATUS key exists; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains("STATUS")) {
                String status = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                value = PlaylistStatus.valueOf(status);
            }
        }

        return value;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit LOAD intent for this service with max age 0, so the stored playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent i = new Intent(ACTION_PREFIX.concat("action.LOAD"), null, ctx, Audioplayer_1590812424_05939a544d_PlaylistManager.class);
        i.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }
}
