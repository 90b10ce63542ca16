/*
 * Keeps one in-memory AudioCacheMap, keyed by download source URI and tied to a cache file name,
 * and drives downloader, loader, saver and updater services by starting them with intents and
 * handling their local broadcasts in four inner receivers. downloadFile starts a download, counts
 * it in activeDownloads and goes foreground; downloader broadcasts update item status and that
 * count, and at zero the service saves if needed and leaves foreground. Status changes of the
 * current map are rebroadcast and stamp lastChangeTime, which against lastSaveTime decides whether
 * a save is needed. Maps are shared by file name through a static registry.
 */
package com.ixlerel.dev470543.app678250;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by onStartCommand actions, and as a bound one whose
 * binder hands callers this instance for direct calls; receiver callbacks and public methods all
 * work on the same instance fields.
 */
public class AudioCacheService extends Service implements AudioCacheState {
    /**
     * Registry of maps by cache file name, static so it outlives any one service instance;
     * putCache creates it lazily on first use, and getCache treats a null registry as empty.
     */
    private static Map<String, AudioCacheMap> caches = null;
    /**
     * Name of the cache file the current map belongs to; empty until a file is chosen, which
     * setCurrentFile treats as the first selection and answers by merging the entries gathered so
     * far.
     */
    private String currentFileName = "";
    /**
     * File name a save is running for; startSaving refuses a second save of the same name until a
     * SAVED, CANCELLED or ERROR result for it resets this to empty. Null until onCreate sets it.
     */
    private String savingFile;
    /**
     * Times in milliseconds compared by isSaveNeeded; lastSaveTime is taken when the SAVED
     * broadcast arrives, so a change stamped before that moment counts as saved.
     */
    private long lastSaveTime = 0;
    private long lastChangeTime = 0;
    /**
     * File name of the plain load in flight; loadFile skips a repeat request for it, and the
     * loader receiver clears it on the matching result. Merge loads from loadAndMerge never set
     * it.
     */
    private String loadingFile;
    /**
     * When nonempty, the saver receiver loads this file as soon as the running save ends, then
     * clears it; loadFile also clears it when asked for the same name.
     */
    private String pendingFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Keys whose download results count against activeDownloads; kept null rather than empty, so
     * each removal site resets it to null once the last key goes.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per download started through showForegroundNotification and decremented on
     * a finished, cancelled or failed download that belongs to the current file or is pending;
     * clamped at zero, where the service saves and leaves foreground.
     */
    private int activeDownloads = 0;
    private FileDownloaderReceiver downloaderReceiver = null;
    private NotificationManager notificationManager;
    /**
     * One builder reused for every download notification; setContentText and setProgress persist
     * between builds, so downloadFile resets the text to empty for each new download.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so nothing may
     * broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Passed as the first constructor argument wherever this service creates an AudioCacheMap, so
     * every map it makes is built alike.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Turns downloader broadcasts into item state changes, rebroadcasts and notification updates.
     * A broadcast is handled when it names the current cache file or its URI is present in the
     * current map; the action checks are separate ifs but compare against distinct actions, so one
     * runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.AUDIO_CACHE_FILENAME");
            // downloadFile stamps each request with currentFileName, so this is true for downloads
            // started under the file still current. Example: a download started under a.cache
            // finishes after switching to b.cache; isCurrent is false, and the entry is touched
            // only if b.cache's map holds the URI.
            boolean isCurrent = cacheName != null && cacheName.equals(currentFileName);

            if ("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Empty or missing URIs are dropped before this check, so the map lookups
                    // never see them.
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH");

                        // mark download in progress
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the key pending so downloadFile returns early for it and the later
                        // result handlers run the counter bookkeeping; no increment happens here,
                        // only in showForegroundNotification.
                        addPendingDownload(fromUri);

                        // broadcast
                        Intent downloadingIntent = new Intent();
                        // Re-announces the event under this service's own action with source and
                        // target, so listeners need not watch the downloader directly.
                        downloadingIntent.setAction("com.ixlerel.dev470543.app678250.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH");

                        // mark downloaded
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // notify on autoplay
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY", false);
                        // The caller's PendingIntent is fired once the file is on disk; a
                        // cancelled PendingIntent throws CanceledException, which is swallowed so
                        // autoplay is just skipped.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be taken before the removal below: once fromUri leaves
                        // pendingDownloads, isPending would return false and a pending download
                        // from another file would never be subtracted from activeDownloads.
                        boolean decrement = isCurrent || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast
                        broadcastDownloaded(fromUri, toPath);

                        // The && short-circuits, so the counter moves only when decrement holds.
                        // Example: two downloads active, one finishes: 2 becomes 1 and the service
                        // stays foreground; the next brings it to 0, which saves the current map
                        // if changed and removes the notification via stopForeground(true).
                        if (decrement && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // A download stamped with another cache file, such as one started before a
                    // file switch, also has to be recorded in its own file, which is not the map
                    // held here; that is handed to the AudioCacheUpdater service.
                    if (!isCurrent) {
                        // record the download in the cache it belongs to
                        String toPath = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH");
                        // Example: cacheName empty while currentFileName is x.cache gives
                        // isCurrent false and isValid false, so nothing is forwarded; with both
                        // empty, isCurrent is true and this block is not reached.
                        boolean isValid = cacheName != null && fromUri != null && toPath != null && !cacheName.isEmpty() && !fromUri.isEmpty() && !toPath.isEmpty();
                        if (isValid) {
                            Intent i = new Intent("com.ixlerel.dev470543.app678250.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast, including AUTOPLAY and
                                // AUTOPLAY_INTENT, travel on; the three putExtra calls after it
                                // overwrite any same keys.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.ixlerel.dev470543.app678250.extra.AUDIO_CACHE_FILENAME", cacheName);
                            i.putExtra("com.ixlerel.dev470543.app678250.extra.KEY", fromUri);
                            i.putExtra("com.ixlerel.dev470543.app678250.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and later, where
                            // the started service is expected to call startForeground soon, and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            if ("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {

                        // update and notify progress
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev470543.app678250.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev470543.app678250.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH");
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            // Only the last path segment is shown: the last slash, or failing that
                            // the last backslash, marks where the name starts. Example:
                            // /cache/audio/track.mp3 becomes track.mp3; a bare name is unchanged;
                            // a missing path shows as empty text.
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                toPath = toPath.substring(slash + 1);
                            }
                        }

                        // setProgress takes the maximum first, then the current value; both longs
                        // are narrowed to int. Example: 512000 of 2048000 bytes draws the bar a
                        // quarter full.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posted under the same id that startForeground uses, so it updates the
                        // foreground notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // This handler sends no rebroadcast of its own; besides the status change it only
            // unwinds the pending set and counter, and only for downloads of the current file or
            // pending ones.
            if ("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {

                        // mark cancelled
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {

                        // mark error
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // broadcast
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.ERROR_MESSAGE");
                        // A nonempty message is sent with the key in FILE; otherwise a generic
                        // error goes out with an empty FILE, which does not name the item.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call counts one more active download; startForeground with the same id just replaces
     * the notification when the service is already foreground.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handed to each map this service creates or adopts, turning a map's delete result into a
     * DELETED broadcast or an ERROR carrying the formatted unable_to_delete_file message with the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initializers in textual order, so deleteCallback, declared above, is already
     * set when this map is built; moving it below would pass null. onCreate attaches the status
     * listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    private StatusListener cacheStatusBroadcaster = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // Stamping the time here is what makes isSaveNeeded see any status change of an
            // attached map as unsaved.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev470543.app678250.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev470543.app678250.extra.STATUS", state.name());
            intent.putExtra("com.ixlerel.dev470543.app678250.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            // The optional extra listener hears each change after the broadcast has gone out.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    private StatusListener statusListener;

    public static void putCache(String key, AudioCacheMap cache) {
        // Null or empty keys are ignored; a null cache removes the entry, so putCache(name, null)
        // unregisters a file.
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String key) {
        // Returns null for a null or empty key, before the registry exists, or for an unregistered
        // name.
        if (key != null && key.length() > 0 && caches != null) {
            return caches.get(key);
        }
        return null;
    }

    /**
     * Preferences file holding one boolean per cache file, under notfound_ plus its name.
     */
    private static final String AUDIO_CACHE_SHARED_PREFS = "AudioCacheService";

    private static void markFileNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            // apply writes asynchronously; loadAndMerge reads the flag back and starts no merge
            // load for a file marked here.
            SharedPreferences prefs = ctx.getSharedPreferences(AUDIO_CACHE_SHARED_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaving(String saveFile, AudioCacheMap cache) {
        // Ignores an empty name, a null map or a name already being saved. The map is registered
        // before the saver starts because the intent carries only the file name; savingFile is set
        // before the start so a repeat call is refused at once.
        if (saveFile != null && saveFile.length() > 0 && cache != null && !saveFile.equals(savingFile)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(saveFile, cache);
            i.putExtra("com.ixlerel.dev470543.app678250.extra.FILENAME", saveFile);
            savingFile = saveFile;
            ContextCompat.startForegroundService(AudioCacheService.this, i);
        }
    }

    /**
     * When no map is registered under newFile, a fresh one becomes current and a load is started;
     * with mergeCurrent it starts with the current map's entries. The LOADED handler later calls
     * this again with mergeCurrent true, so the registered map absorbs entries gathered
     * meanwhile. A map found here gets this service's callbacks rebound before use.
     */
    private void switchToFile(String newFile, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(newFile);
        if (cache == null) {
            // The map being replaced holds the entries gathered so far, which the merge below
            // copies into the fresh one.
            AudioCacheMap gathered = this.currentCache;
            this.currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            if (mergeCurrent && gathered != null) {
                this.currentCache.merge(gathered);
            }
            this.currentCache.statusListener = cacheStatusBroadcaster;
            // Registering before loadFile lets the later LOADED handler find this map through
            // getCache.
            putCache(newFile, this.currentCache);
            loadFile(newFile);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = cacheStatusBroadcaster;
            // The identity check keeps a map from merging into itself, as when the registered map
            // is still the current one.
            if (mergeCurrent && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Both branches end here, so the name follows the map just made current.
        currentFileName = newFile;
    }

    private void saveIfChanged() {
        // Saves under currentFileName; while that is empty, startSaving declines, so changes made
        // before a file is chosen stay in memory only.
        if (isSaveNeeded()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * MERGE_AND_DELETE results come from loadAndMerge and fold another file into the current map;
     * plain results finish a switch started by setCurrentFile or a LOAD_CACHE request.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev470543.app678250.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.ixlerel.dev470543.app678250.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean deleteFile = false;
                        if (filename.length() > 0) {
                            // Merging applies only to a file other than the current one. Example:
                            // current b.cache, loadAndMerge(a.cache): the map registered under
                            // a.cache absorbs b's entries, becomes current and is registered under
                            // b.cache, while a.cache is deleted, marked not found and dropped from
                            // the registry.
                            if (!filename.equals(currentFileName)) {
                                AudioCacheMap otherCache = getCache(filename);
                                if (otherCache != null) {
                                    if (otherCache != null) {
                                        otherCache.deleteCallback = deleteCallback;
                                        otherCache.statusListener = cacheStatusBroadcaster;

                                        if (otherCache != currentCache && currentCache != null) {
                                            otherCache.merge(currentCache);
                                        }
                                        // update in memory caches
                                        currentCache = otherCache;
                                        // Re-registering under the current name keeps
                                        // getCache(currentFileName) pointing to the merged map and
                                        // not the one it replaced.
                                        putCache(currentFileName, currentCache);
                                    }
                                    // Set only when a map was registered for the file; with none,
                                    // nothing is deleted, marked or broadcast.
                                    deleteFile = true;
                                }
                            }
                        }

                        if (deleteFile) {
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, so the merged file is looked up there.
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            String filepath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public final void onFileDeleted(boolean deleted) {
                                        // the result is not used
                                    }
                                }).execute(filepath);
                            }

                            // mark file as nonexistent
                            markFileNotFound(AudioCacheService.this, filename);

                            // remove from memory cache
                            if (caches != null) {
                                caches.remove(filename);
                            }

                            // broadcast loaded
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // With mergeCurrent true, switchToFile adopts the map registered under
                        // this name and merges in the current map's entries when the two differ.
                        switchToFile(filename, true);

                        // the pending file is loaded now
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // broadcast loaded
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // drop loading filename
                        loadingFile = "";
                    }
                }
            }

            if ("com.ixlerel.dev470543.app678250.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FILENAME");
                if (filename != null) {
                    // Only the result for the load still in flight counts; stale results for other
                    // names are dropped.
                    if (filename.equals(loadingFile)) {
                        // broadcast cancelled
                        broadcastCancelled(filename);

                        // drop loading filename
                        loadingFile = "";
                    }
                }
            }

            if ("com.ixlerel.dev470543.app678250.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.ixlerel.dev470543.app678250.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered so it is not requested again; a missing
                // plain load is reported as a generic error.
                if (merge) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            // broadcast error
                            broadcastError();

                            // drop loading filename
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.ixlerel.dev470543.app678250.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev470543.app678250.extra.MERGE_AND_DELETE", false);
                // Failures of merge loads are dropped without a broadcast or any state change.
                if (!merge) {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            // broadcast error
                            broadcastError();

                            // drop loading filename
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Each result is honoured only for the name in savingFile; after it, savingFile is cleared so
     * that name can be saved again, and a pending file, if any, starts loading.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev470543.app678250.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // This arrival time becomes the baseline isSaveNeeded compares
                        // lastChangeTime against.
                        lastSaveTime = System.currentTimeMillis();

                        // broadcast saved
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.ixlerel.dev470543.app678250.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(savedIntent);

                        // drop saving filename
                        savingFile = "";

                        // load pending one
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            // loadFile skips the request if this name is already loading, and
                            // clears pendingFileName itself when it starts one.
                            loadFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }

            // A cancellation leaves lastSaveTime as it was, so unsaved changes still count for the
            // next saveIfChanged.
            if ("com.ixlerel.dev470543.app678250.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // broadcast cancelled
                        broadcastCancelled(filename);

                        // drop saving filename
                        savingFile = "";

                        // load pending one
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }

            // An error also leaves lastSaveTime untouched, and only a generic error goes out,
            // without the file name.
            if ("com.ixlerel.dev470543.app678250.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // error
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // broadcast error
                        broadcastError();

                        // drop saving filename
                        savingFile = "";

                        // load pending one
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    private boolean isSaveNeeded() {
        // Example: a change at 1000 and a save confirmed at 1500 give false; another change at
        // 2000 gives true. Both start at 0, so a fresh service needs a save only after its first
        // change.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built on the audio_cache channel that onCreate creates on API 26 and later;
            // setOnlyAlertOnce keeps the frequent progress updates from alerting again, and
            // setOngoing keeps the notification from being swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void notifyAlreadyInCache(String key, String pathToFile) {
        // Sent by downloadFile in place of a download when the item's file is already on disk.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app678250.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH", pathToFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveCacheFile(String filename) {
        // Saves whatever map is current under the name given, even a name other than
        // currentFileName, as a SAVE_CACHE request with a FILENAME extra may supply.
        startSaving(filename, currentCache);
    }

    final void loadFile(String filename) {

        if (filename != null && filename.length() > 0) {
            // A repeat request for the name already loading is dropped; loadingFile is set before
            // startService so the guard holds at once.
            if (!filename.equals(loadingFile)) {
                Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                i.putExtra("com.ixlerel.dev470543.app678250.extra.FILENAME", filename);
                loadingFile = filename;
                // Plain startService is used here, unlike the saver and updater starts, which go
                // through ContextCompat.startForegroundService.
                startService(i);
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    public final void setItemProgress(String key, int progress) {
        // Each delegate reads currentCache once into a local and does nothing when it is null,
        // which is the state after onDestroy.
        AudioCacheMap cache = currentCache;
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void updateItem(String key, int progress, CacheItem.CacheState cacheState) {
        AudioCacheMap cache = currentCache;
        if (cache != null) {
            cache.updateItem(key, progress, cacheState);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState cacheState) {
        AudioCacheMap cache = currentCache;
        if (cache != null) {
            cache.setStatus(key, cacheState);
        }
    }

    public final void loadAndMerge(String someFilename) {
        boolean isNotFound = false;
        // The name must not be null, since length is read first; an empty name does nothing.
        if (someFilename.length() > 0) {
            if (someFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AUDIO_CACHE_SHARED_PREFS, Context.MODE_PRIVATE);
                if (prefs != null) {
                    isNotFound = prefs.getBoolean("notfound_" + someFilename, false);
                }
            }
            // Files marked not found and the current file are skipped; loadingFile is not
            // consulted, so merge loads neither block nor are blocked by plain loads.
            if (!isNotFound) {
                if (!someFilename.equals(currentFileName)) {
                    Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    i.putExtra("com.ixlerel.dev470543.app678250.extra.FILENAME", someFilename);
                    // MERGE_AND_DELETE makes the loader receiver fold the result into the current
                    // map and delete the source file afterwards.
                    i.putExtra("com.ixlerel.dev470543.app678250.extra.MERGE_AND_DELETE", true);
                    startService(i);
                }
            }
        }
    }

    public final void setCurrentFile(String filename) {
        // The name must not be null; an empty one is ignored. The same name does nothing, a first
        // choice merges what was gathered, and a change saves the old file before switching
        // without merging.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // Example: items added before any file was chosen are carried into the map for
                    // the first file, because mergeCurrent is true.
                    switchToFile(filename, true);
                    return;
                }

                // save current cached data
                putCache(currentFileName, currentCache);
                saveCacheFile(currentFileName);
            }
            // Also reached when currentCache is null, as after onDestroy, so the switch then
            // happens without saving anything.
            switchToFile(filename, false);
        }
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // An ArraySet keeps each key once, so a repeated add changes nothing.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Null-safe on both the set and the key, so callers may test before the set exists.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was started; false for a null map, a null or empty key, or unavailable storage.
     */
    public final boolean downloadFile(String key, boolean forceReload, boolean autoplay, PendingIntent intent) {
        if (isPending(key)) {
            return true;
        }
        AudioCacheMap cache = currentCache;
        if (cache != null && key != null && key.length() > 0) {
            // forceReload skips this check; a cached entry whose file is gone falls through and is
            // downloaded again.
            if (!forceReload && cache.isCached(key)) {
                String filepath = cache.getFilePath(key);
                File cachedFile = new File(filepath);
                if (cachedFile.exists()) {
                    // The item is marked READY and ALREADY_IN_CACHE is broadcast instead of
                    // downloading.
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(key, filepath);
                    return true;
                }
            }
            if (CacheSettings.isStorageAvailable()) {
                cache.setStatus(key, CacheItem.CacheState.QUEUED);
                // Creates the map's directory so the downloader can write into it; the result is
                // ignored, and an existing directory is fine.
                new File(cache.getDirectory()).mkdirs();

                // The new name is stored before getFilePath is read for TO_PATH, so the target
                // path uses it.
                String filename = cache.createFileName(key);
                cache.setFileName(key, filename);

                Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                i.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", key);
                i.putExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH", cache.getFilePath(key));
                i.putExtra("com.ixlerel.dev470543.app678250.extra.ACCEPT_HEADER", "audio/*");

                i.putExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY", autoplay);
                // Comes back on the downloader's broadcasts as AUDIO_CACHE_FILENAME, where it
                // decides isCurrent.
                i.putExtra("com.ixlerel.dev470543.app678250.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.ixlerel.dev470543.app678250.extra.TIMESTAMP", System.currentTimeMillis());

                if (intent != null) {
                    i.putExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY_INTENT", intent);
                }

                i.putExtra("com.ixlerel.dev470543.app678250.extra.OVERWRITE", false);

                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                i.putStringArrayListExtra("com.ixlerel.dev470543.app678250.extra.UNACCEPTABLE_MIME_TYPES", list);

                // Goes foreground and counts this download; the empty text clears a file name left
                // on the shared builder by earlier progress updates.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(i);
                // Marks the key so the result handlers subtract it from activeDownloads and a
                // repeat call returns at isPending.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    public final boolean download(String key) {
        // Plain form: no forced reload, no autoplay, no PendingIntent.
        return downloadFile(key, false, false, null);
    }

    public final void cancelDownload(String key) {
        AudioCacheMap cache = currentCache;
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState currentStatus = cache.getStatus(key);
            // Only queued or downloading items can be cancelled; others return without a request.
            if (!(currentStatus == CacheItem.CacheState.QUEUED || currentStatus == CacheItem.CacheState.DOWNLOADING)) {
                return;
            }
            // Only the request is sent here; the pending set and counter are unwound by the
            // CANCELLED handler when its broadcast arrives.
            Intent fdIntent = new Intent("com.ixlerel.dev470543.app678250.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            fdIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", key);
            fdIntent.putExtra("com.ixlerel.dev470543.app678250.extra.TIMESTAMP", System.currentTimeMillis());

            fdIntent.putExtra("com.ixlerel.dev470543.app678250.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(fdIntent);
        }
    }

    public final boolean deleteCachedFile(String key) {
        AudioCacheMap cache = currentCache;
        if (cache == null || key == null) {
            return false;
        }
        // Returns false when the key is empty, storage is unavailable or the item is not cached.
        if (key.length() <= 0 || !CacheSettings.isStorageAvailable()) {
            return false;
        }
        if (!cache.isCached(key)) {
            return false;
        }
        String filepath = cache.getFilePath(key);
        // A cached item with no path counts as success, though no file is touched and the entry is
        // left as is.
        if (filepath == null || filepath.length() <= 0) {
            return true;
        }
        File cachedFile = new File(filepath);
        if (cachedFile.exists()) {
            // Deletion runs in FileDeleteTask; the entry is reset and DELETED broadcast only when
            // the task reports success, while this method has already returned true.
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public final void onFileDeleted(boolean deleted) {
                    if (deleted) {
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                        broadcastDeleted(key, filepath);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
                    }
                }
            }).execute(filepath);
        } else {
            // A file already gone is just marked not downloaded and READY, without a DELETED
            // broadcast.
            cache.setDownloaded(key, false);
            cache.setStatus(key, CacheItem.CacheState.READY);
        }
        return true;
    }

    public final String getCacheDirectory() {
        AudioCacheMap cache = currentCache;
        // Like the other accessors below, falls back to an empty string, CacheItem.empty() or
        // false when no map is held.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        AudioCacheMap cache = currentCache;
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String key) {
        AudioCacheMap cache = currentCache;
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        AudioCacheMap cache = currentCache;
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        AudioCacheMap cache = currentCache;
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getCachedName(String key) {
        AudioCacheMap cache = currentCache;
        if (cache != null) {
            return cache.getCachedName(key);
        }
        return "";
    }

    // BROADCASTS
    final void broadcastLoaded(String filename) {
        // Each broadcast helper builds an intent with CATEGORY_DEFAULT, which the receivers'
        // filters in this service also require, and sends it through broadcastManager within this
        // process.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app678250.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app678250.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String pathToFile) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app678250.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH", pathToFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String pathToFile) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app678250.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH", pathToFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app678250.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error not tied to a particular item.
        intent.putExtra("com.ixlerel.dev470543.app678250.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app678250.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app678250.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev470543.app678250.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app678250.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app678250.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // FRAMEWORK
    @Override
    public void onCreate() {
        super.onCreate();
        // Has to come first, since the receivers registered below and every broadcast use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; this one matches the audio_cache id the builder
        // uses, with low importance, hidden on the lock screen and without badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // default cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // The field initializer normally already made a map; it is replaced only when null or
            // the shared EMPTY instance.
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }

        // Attaching the broadcaster is what makes item changes produce STATUS_CHANGE broadcasts
        // and stamp lastChangeTime.
        currentCache.statusListener = cacheStatusBroadcaster;

        // Each receiver is registered once per instance, guarded by its field, and onDestroy
        // unregisters and nulls them again.
        if (downloaderReceiver == null) {
            // setup Receiver
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // setup Receiver
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app678250.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev470543.app678250.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app678250.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared at registration so no stale name blocks startSaving.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // setup Receiver
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app678250.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev470543.app678250.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev470543.app678250.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app678250.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Receives the results of the SET_DOWNLOADED requests forwarded for downloads of other
        // cache files.
        if (updaterReceiver == null) {
            // setup Receiver
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app678250.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev470543.app678250.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app678250.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, so in-process clients call its
        // public methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * Finishes the bookkeeping for downloads recorded in other cache files. SAVED always
     * rebroadcasts DOWNLOADED but adjusts the counter only for pending keys; CANCELLED and ERROR
     * only unwind pending keys, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev470543.app678250.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY", false);
                    // Mirrors the downloader's DOWNLOADED branch: the PendingIntent fires only
                    // when AUTOPLAY is set, and a cancelled one is skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPending guarantees pendingDownloads is non-null before remove is called.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        // broadcast
                        broadcastDownloaded(key, path);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev470543.app678250.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev470543.app678250.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no result arrives while the map is being detached below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentCache is cleared, since startSaving needs the map; the map also gets
        // registered under the file name for the saver.
        saveIfChanged();
        if (currentCache != null) {
            // The map may live on in the static registry, so its listener and callback are
            // unhooked to stop it calling into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent must carry an action, since equals is called on it directly.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev470543.app678250.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev470543.app678250.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file; with both empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev470543.app678250.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED false saves unconditionally, still subject to startSaving refusing a
            // name already being saved.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.ixlerel.dev470543.app678250.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FILENAME");
            // Same fallback; loadFile ignores an empty name and one already loading.
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.ixlerel.dev470543.app678250.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev470543.app678250.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI");
            // OVERWRITE is passed on as forceReload, so true skips the already-cached check. The
            // downloader still gets OVERWRITE false and keeps a file already on disk.
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev470543.app678250.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY_INTENT");

            downloadFile(key, overwrite, autoplay, autoplayPendingIntent);
        } else if (action.equals("com.ixlerel.dev470543.app678250.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI");
            // The boolean result is not used.
            deleteCachedFile(key);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }

    // INTERACTION
    public final void setItemFlag(String key, boolean flag) {
        AudioCacheMap cache = currentCache;
        if (cache != null) {
            // Sets the downloaded flag directly, without checking the file on disk.
            cache.setDownloaded(key, flag);
        }
    }

    /** Stores the position a track resumes from; the player screens reset it to 0. */
    public final void setPlaybackPosition(String key, int position) {
        AudioCacheMap cache = currentCache;
        if (cache != null) {
            // No-op when no map is held.
            cache.setPlaybackPosition(key, position);
        }
    }
}
