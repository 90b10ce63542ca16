/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it, reporting each outcome through local broadcasts. Work arrives as
 * intents that the IntentService runs one at a time on its worker thread in onHandleIntent, while
 * the CANCEL action is caught in onStartCommand on the main thread. There it sets a flag and
 * cancels the loader and expander, which the worker checks after each step. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so static helpers
 * such as isLoading can read it from any context. The loaded or expanded playlist is kept in a
 * static field that callers reach through getCurrentPlaylist and setCurrentPlaylist.
 */
package com.ixlerel.dev470543.app678250;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590812441_f297f2a603_PlaylistManager extends IntentService {
  /**
   * Shared by every instance and kept after the service is destroyed. A successful LOAD or EXPAND
   * and setCurrentPlaylist write it; EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Set in onCreate. All broadcasts go through it, so they reach receivers in this app's process
   * only.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
  /**
   * Volatile because the worker thread writes it and onStartCommand and onDestroy read it on the
   * main thread. LOAD and SAVE each replace it, so a cancel reaches only the most recent loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Set only by CANCEL and never cleared, so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  
  /**
   * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
   * send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1590812441_f297f2a603_PlaylistManager() {
    super("Audioplayer_1590812441_f297f2a603_PlaylistManager");
  }
  
  /**
   * A max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day default in
   * onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.action.LOAD", null, context, Audioplayer_1590812441_f297f2a603_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null if the file is missing, unreadable, invalid, stale or cancelled. All but
   * cancelled set a status here, so the caller checks cancellation itself.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // Read before the file is loaded, so the age is measured from the start of the read.
        long time = System.currentTimeMillis();
        this.loader.read(this, fileName);
        // When the loader was cancelled this falls through to return null with the status still
        // LOADING; onHandleIntent then sets CANCELLED_LOADING.
        if (!this.loader.isCancelled()) {
          if (this.loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
          }
          // a max age of zero or less accepts a playlist of any age
          time -= this.loader.timestamp;
          // Example: timestamp 1,000, now 61,000, max 60,000 gives an age of 60,000, which is
          // accepted. An age of 60,001 is stale, and so is a negative age (saved in the future).
          if (maxAgeMillis > 0L && (time < 0L || time > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          } 
          // FRESH is stored and AudioService is told about the playlist before onHandleIntent puts
          // it in currentPlaylist.
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        } 
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      } 
    } 
    return playlist;
  }
  
  /**
   * Action strings start with this prefix; the extra keys use a shorter
   * "...app678250.PlaylistManager.extra." prefix, so they do not.
   */
  public static String getActionPrefix() {
    return "com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.";
  }
  
  /**
   * Replaces the shared playlist with no status change or broadcast; the next EXPAND or SAVE works
   * on it.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName) {
    // A null name puts no FILENAME extra on the error broadcast; an empty name is sent as is.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    } 
    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader with one that writes, so a CANCEL during the save targets this writer,
    // while onDestroy leaves it alone as long as the status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader != null)
      try {
        this.loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }  
    // Reached when write throws an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * The field is set first because broadcastError reads it, so callers set the status before they
   * broadcast.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so once it returns readStatus in another component sees the
        // new value.
        editor.commit();
      } 
    } 
  }
  
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.STATUS", this.status.name());
    // STATUS is always sent; FILENAME and PLAYLIST_ID are added only when not null.
    if (fileName != null)
      intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", fileName); 
    if (playlistId != null)
      intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving, so during an expand isLoading,
    // isSaving and isExpanding all return true.
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager", Context.MODE_PRIVATE);
    // Returns UNKNOWN when nothing was stored yet. valueOf throws IllegalArgumentException for a
    // string that is no constant name; saveStatus only ever stores names.
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    } 
    return playlistStatus;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast. onCreate runs before onStartCommand and onHandleIntent, so
    // they can rely on it.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // The loader is cancelled only when not saving, so a write in progress can complete. The
    // expander is cancelled whenever it is pending or running.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
      this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL; 
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent does nothing.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.action.LOAD".equals(action)) {
        // Stored before the file name is checked, so isLoading is already true while the request
        // is checked.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME");
        // The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the extra is
        // absent. createLoadIntent always sends 0.
        long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // A CANCEL that arrived during the read shows in any of these flags, including an expander
        // left cancelled by an earlier EXPAND in this instance.
        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        // Missing, unreadable, invalid and stale files put their status in the extra.
        if (playlist == null) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        } 
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before the broadcast goes out, so receivers calling getCurrentPlaylist get the
        // new playlist.
        currentPlaylist = playlist;
        broadcast.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", fileName);
        broadcast.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      } 
      if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy keeps working on one playlist even if setCurrentPlaylist changes the static
        // field during the expand.
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        } 
        String playlistId = playlist.id;
        // A missing extra gives 0, which is no valid resource id, so getStringArray below would
        // throw Resources.NotFoundException.
        int filesResId = intent.getIntExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME");
        // A null name passes this test, since "" does not equal null. With the flag set,
        // savePlaylist then rejects the null name with ERROR_SAVING. An empty name turns the save
        // off.
        boolean saveAfterExpanding = !"".equals(fileName)
            && intent.getBooleanExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expanded = null;
        // Checked before any work, so a CANCEL that arrived earlier stops the expand without
        // reading resources.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.author = playlist.author;
              playlistExpander.artwork = playlist.artwork;
              playlistExpander.description = playlist.description;
              playlistExpander.genre = playlist.genre;
              // The four arrays go to expand in this fixed order: files, titles, descriptions,
              // track types.
              expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            } 
          } 
        } 
        // Catches a cancel that arrived while expand ran; the result is then dropped, and
        // currentPlaylist stays unchanged.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } 
        if (expanded != null) {
          // Order here: store EXPANDED, tell AudioService, replace the shared playlist, broadcast,
          // then save if asked. A save sets SAVING, which keeps onDestroy from cancelling the
          // write.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          Intent broadcast = new Intent();
          broadcast.setAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          broadcast.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(broadcast);
          if (saveAfterExpanding)
            savePlaylist(expanded, fileName); 
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } 
        return;
      } 
      if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever currentPlaylist holds; when it is null, savePlaylist ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME"));
        return;
      } 
      if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      } 
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as the intent arrives, so a cancel takes effect while the worker is
    // still busy instead of waiting in the queue behind it.
    if (intent != null && "com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL; 
      if (this.expander != null)
        this.expander.cancel(); 
      // Stops the service, so onDestroy runs next and cancels any pending or running work again.
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
