/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action. Each outcome is reported to in-process receivers through
 * LocalBroadcastManager broadcasts that carry the filename, the playlist id or the status name.
 * Each step records its PlaylistStatus both in a volatile field and in private SharedPreferences,
 * so static helpers such as isLoading can read progress from any ContextWrapper without a service
 * instance. The last loaded or expanded playlist is kept in a static field that the expand and
 * save actions read, so they only have something to work on after a successful load or a
 * setCurrentPlaylist call. Cancel requests are handled in onStartCommand on the main thread, where
 * they flag the running loader and expander.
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

public class Audioplayer_1590812464_eb0db550d7_PlaylistManager extends IntentService
{
	/**
	 * Actions dispatched by onHandleIntent; CANCEL does its work in onStartCommand, so it can
	 * reach a request that is already running.
	 */
	private static final String ACTION_LOAD = "com.ixlerel.dev470543.app678250.Audioplayer_1590812464_eb0db550d7.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev470543.app678250.Audioplayer_1590812464_eb0db550d7.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev470543.app678250.Audioplayer_1590812464_eb0db550d7.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev470543.app678250.Audioplayer_1590812464_eb0db550d7.PlaylistManager.action.CANCEL";

	/**
	 * Extras read from request intents; the *_RES_ID ones name string-array resources and are used
	 * only by the expand action.
	 */
	static final String EXTRA_FILENAME = "com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev470543.app678250.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev470543.app678250.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev470543.app678250.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev470543.app678250.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev470543.app678250.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extras written into outgoing broadcasts.
	 */
	static final String EXTRA_STATUS = "com.ixlerel.dev470543.app678250.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev470543.app678250.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast actions sent through the local broadcast manager, so only receivers in this
	 * process get them.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev470543.app678250.Audioplayer_1590812464_eb0db550d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev470543.app678250.Audioplayer_1590812464_eb0db550d7.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev470543.app678250.Audioplayer_1590812464_eb0db550d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev470543.app678250.Audioplayer_1590812464_eb0db550d7.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.ixlerel.dev470543.app678250.Audioplayer_1590812464_eb0db550d7.PlaylistManager.broadcast.ERROR";

	/**
	 * File and key under which saveStatus stores the status name, which readStatus turns back into
	 * the enum with valueOf.
	 */
	private final static String PREF_NAME = "com.ixlerel.dev470543.app678250.Audioplayer_1590812464_eb0db550d7.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
	 * (onHandleIntent) share them.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander of the current request live in fields so that onStartCommand and
	 * onDestroy can cancel them from the main thread; each load or save replaces storage, and each
	 * expansion replaces expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader storage;

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit, in place of the one-day
	 * default onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590812464_eb0db550d7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Shared by all instances; set after a successful load or expand and by setCurrentPlaylist,
	 * and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Common prefix of the ACTION_ and BROADCAST_ constants, though not of the EXTRA_ ones.
	 */
	public static String getActionPrefix(){
		return "com.ixlerel.dev470543.app678250.Audioplayer_1590812464_eb0db550d7.PlaylistManager.";
	}
	public Audioplayer_1590812464_eb0db550d7_PlaylistManager(){
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1590812464_eb0db550d7_PlaylistManager.class.getSimpleName());
	}
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when the read was neither cancelled nor failed and the stored
	 * timestamp is within the age limit. Every other case returns null. A cancelled read sets no
	 * status, so LOADING remains for onHandleIntent to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if(storage != null){
			try{
				// Taken before read(), so time spent reading does not count toward the age.
				final long now = System.currentTimeMillis();
				storage.read(this, filename);
				if(!storage.isCancelled() && !storage.hasFailed()){
					final long age = now - storage.timestamp;
					// A limit of 0 or less turns the check off, and a timestamp later than now
					// gives a negative age that counts as stale. Example: with a limit of 86400000
					// and a file saved 90000000 ms ago, the status is STALE and null is returned.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
						setStatus(PlaylistStatus.STALE);
					}
					else{
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores currentPlaylist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(storage.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e){
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success this sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast that
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if(storage == null) return;
			try{
				storage.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Every status change goes to both the field and the preferences, so sendError and readStatus
	 * see the same value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	private void sendPlaylistSaved(String filename){
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void saveStatus(String key, PlaylistStatus status){
		final SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(sp != null){
			final SharedPreferences.Editor ed = sp.edit();
			if(ed != null){
				ed.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs;
				// every caller runs on the worker thread.
				ed.commit();
			}
		}
	}
	private void sendError(String filename, String playlistId){
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the failure status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Static helper functions
	// -----------------------------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper cw){
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	static boolean isLoading(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, so an expansion shows as
		// work in progress to both checks.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	private static PlaylistStatus readStatus(ContextWrapper cw){
		// UNKNOWN is the result when no status has been stored yet in this preferences file.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(sp != null && sp.contains(PREF_STATUS)){
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, status.name()));
		}
		return status;
	}

	@Override
	public void onCreate()
	{				
		super.onCreate();
		// Set before any intent is handled, since every request path ends by broadcasting through
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	// Cancel loader/expander immediately
	@Override
	public void onDestroy()
	{		
		// A save in progress is left to finish. A pending or running load only gets its cancel
		// mode set, while the expander is cancelled directly.
		if(status != PlaylistStatus.SAVING && storage != null){
			if(storage.isPending() || storage.isRunning()){
				storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if(expander != null){
			if(expander.isRunning() || expander.isPending()){
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time. Each branch sets a starting status,
		// does its work and ends with a broadcast describing the result.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms and applies only when the extra is missing;
				// createLoadIntent always sends 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /* 1 day in millisecs */ 24*60*60*1000);
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);	
					sendError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);							
				// Checked after the read, so a cancel from onStartCommand or onDestroy wins over
				// any result and a playlist read just before the cancel is dropped.
				if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				if(playlist != null){
					if(playlist != null){
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else{
					// Reached when loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or when a
					// read ended without a playlist or a status change. The status is sent so
					// receivers can tell these cases apart.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Read once, so the whole expansion works on one playlist even if currentPlaylist
				// is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				if(playlist != null){
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A missing (null)
					// filename passes this test and is then rejected in savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expPlaylist = null;
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					}
					else if(playlist != null){
						final Resources resources = getResources();
						if(resources != null){
							// The expander starts from the current playlist's id and name and
							// copies its description, author, artwork and genre. Expand then takes
							// the four parallel string arrays, and build yields the new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null){
								final String[] fileList = resources.getStringArray(filesResId);
								final String[] titleList = resources.getStringArray(titlesResId);
								final String[] descriptionList = resources.getStringArray(descriptionsResId);
								final String[] trackTypeList = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.genre = playlist.genre;
								expPlaylist = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion discards any
					// built playlist.
					if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					if(expPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast and before
						// the optional save.
						AudioService.onPlaylistExpanded(expPlaylist);
						if(expPlaylist != null){
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs within this same request, so its SAVING and then SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if(saveAfterExpanding){
							savePlaylist(expPlaylist, filename);
						}							
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
					return;
				}
				// Reached only when there is no current playlist, so playlistId is still null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist, so even a null playlist passes through
				// SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// The cancel already took effect in onStartCommand; the queued intent needs
				// nothing more.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called on the main thread as each start request arrives, before super queues it. A
		// cancel therefore reaches the loader or expander of the request running now.
		if(intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so any LOAD or EXPAND this instance handles afterwards is reported
				// as cancelled.
				cancelled = true;
				if(storage != null){
					storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if(expander != null){
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which runs its own cancel checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}



}
