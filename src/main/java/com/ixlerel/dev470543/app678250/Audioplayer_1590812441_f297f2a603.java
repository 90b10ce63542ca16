/*
 * Runs a track-list screen that plays a playlist through a bound playback service and keeps the
 * controls, seek bar and list in step with that service. The playlist comes straight from resource
 * arrays or, when those arrays are expandable, from a playlist manager service that loads, expands
 * and saves it and answers by local broadcast. onStart binds the player and registers the
 * receivers, onStop saves, unbinds and unregisters them, and the connection callback reconciles
 * both playlists before any auto-play. Shuffle and repeat choices live in shared preferences and
 * are mirrored onto both playlists, and per-track menu actions set sounds, share text, show
 * fetched info or manage cached downloads.
 */
package com.ixlerel.dev470543.app678250;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1590812441_f297f2a603 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {
   private static final String ANALYTICS_SECTION_NAME = "Audio";
   private static boolean sEnabled = true;
   /**
    * Static, so every instance of this screen shares one checker; isParentReachable passes it this
    * activity and the "material" argument.
    */
   private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle. It is kept even when the title view cannot be found, so it
    * survives recreation through the saved state and can be compared with the no-track string by
    * updatePlaybackUi and the service receiver.
    */
   private String statusText;
   /**
    * Set when the player connection attaches and cleared in onDestroy. Button presses and
    * broadcasts can arrive before the bind completes, so the controls test it for null before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private boolean cacheBound;
   /**
    * When this is null, cache actions in the context menu fall back to sending DOWNLOAD or DELETE
    * intents to the cache service instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Background cache reconciliation; onStop cancels it and drops the reference so a stopped
    * screen does no list updates.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Content view of the track info dialog (id 2), inflated each time that dialog is created;
    * updateTrackInfoViews writes into it and onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog's description. It is saved with the instance state,
    * reapplied by a post after the text is set, and reset to 0 whenever a new track's info is
    * shown.
    */
   int trackInfoScrollY;
   /**
    * The six trackInfo strings are the text of the info dialog. A null or empty value hides that
    * section's heading, rule and text, and all six are saved and restored across recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched while the progress dialog (id 3) is shown. It is saved as a
    * parcelable, so a recreated screen treats the fetch as still pending, and it is cleared when
    * results arrive, when the fetch is cancelled and in onDestroy.
    */
   AudioItem pendingTrackItem;
   /**
    * The info fetch in flight; the progress dialog's cancel listener and onDestroy cancel it, and
    * showTrackInfo clears it once results are in.
    */
   TaskBase currentTask;
   /**
    * URI of the last live stream whose page fetch returned no result. isNewHtml compares against
    * it so a repeat request for that URI shows empty info at once instead of fetching again; a
    * successful fetch resets it to null.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource arrays describe a playlist the manager must expand. It decides in
    * onCreate between loading through the manager and building in place, and gates saving in
    * onStop and the ad restart hook.
    */
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   private boolean retainingConfig;
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   /**
    * The options menu's refresh item, or null when that item was removed or the menu is not built
    * yet; the refresh animation methods swap its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a refresh animation requested before the options menu existed, so onCreateOptionsMenu
    * can start it once the item is found; it is also saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; set for expandable playlists and restored
    * from saved state.
    */
   private boolean needRefreshAction;
   /**
    * True while the info dialog is meant to be open. The dialog's OK and cancel handlers clear it,
    * and it is saved so the dialog content is refilled after recreation.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private AudioCacheState cacheState;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not yet resolved; onCreate reads the theme's accent colour into it. Share actions
    * name this colour when they have no other text.
    */
   int accentColor = -1;
   /**
    * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index that a set-as-sound
    * action waits on while permissions are requested; -1 means nothing is pending. The permission
    * callbacks, dialogs and ensureStoragePermission reset both to -1 when the flow ends.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Reused by showToast, so a new mode message replaces the visible one instead of queuing behind
    * it.
    */
   private Toast toast = null;
   /**
    * Colour filters for the control icons. applyThemeColor overwrites both: the active tint goes
    * on play, pause, prev, next and the time and title text, the inactive tint on the shuffle and
    * repeat indicators when those modes are off.
    */
   private int activeTint = -536870913;
   private int inactiveTint = -536870913;
   /**
    * serviceBound follows the connection callbacks, while bindRequested marks a bindService call
    * that may not have connected yet. onStart binds only when both are false and onStop unbinds
    * when either is set, so each bind is paired with one unbind.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareMenuShown = true;
   /**
    * Phase of the paused-time blink; the blinker runnable shows or hides the label by it and then
    * flips it.
    */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed on the main thread, so posted runnables run on the
    * UI thread; it is used to swap dialogs after fetches finish or fail.
    */
   private final Handler uiHandler = new Handler();
   private int lastRotation = -1;
   /**
    * Track index from the launch intent's AutoPlayTrack extra, -1 when absent. The connection
    * callback or refreshList plays it at most once and then resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Reacts to the playback service binding. On connect it adopts the service, refreshes the
    * controls, then reconciles playlists: a non-empty service playlist equivalent to the local one
    * replaces it so both hold one object, while a missing or empty one receives the local
    * playlist. Auto-play and mode icons follow.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The service is taken from the local binder's serviceRef; if that yields null, the
         // playlist work below is skipped and only the UI refresh and icons run.
         Audioplayer_1590812441_f297f2a603.this.audioService = (AudioService)((LocalBinder)service).serviceRef.get();
         Audioplayer_1590812441_f297f2a603.this.serviceBound = true;
         Audioplayer_1590812441_f297f2a603.this.updatePlaybackUi();
         // A paused service already on this playlist starts the blinking time label, the same
         // response the Paused state broadcast gives.
         if (Audioplayer_1590812441_f297f2a603.this.audioService != null && Audioplayer_1590812441_f297f2a603.this.isPlayingCurrentPlaylist() && Audioplayer_1590812441_f297f2a603.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audioplayer_1590812441_f297f2a603.this.startBlinking();
         }

         if (Audioplayer_1590812441_f297f2a603.this.playlist != null && Audioplayer_1590812441_f297f2a603.this.audioService != null) {
            Playlist servicePlaylist = Audioplayer_1590812441_f297f2a603.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // An equivalent playlist is replaced by the service's instance, so index and state
               // changes the service makes show in the list without copying; the adapter is
               // pointed at the same object.
               if (Audioplayer_1590812441_f297f2a603.this.playlist.isSameAs(servicePlaylist)) {
                  Audioplayer_1590812441_f297f2a603.this.playlist = servicePlaylist;
                  // Resets the service's startTrack and turns auto-resume off when adopting, as
                  // playTrackAt does before playing.
                  Audioplayer_1590812441_f297f2a603.this.audioService.startTrack = 0;
                  Audioplayer_1590812441_f297f2a603.this.audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audioplayer_1590812441_f297f2a603.this.trackList.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // The service holds no tracks, so the local playlist becomes its playlist; nothing
               // is played here unless an auto-play request follows.
               Audioplayer_1590812441_f297f2a603.this.audioService.setPlaylist(Audioplayer_1590812441_f297f2a603.this.playlist);
               Audioplayer_1590812441_f297f2a603.this.audioService.startTrack = 0;
               Audioplayer_1590812441_f297f2a603.this.audioService.setAutoResume(false);
            }

            // A track index from the launch intent wins over a pending auto-play. Both are cleared
            // here so that refreshList does not start the same playback a second time.
            if (Audioplayer_1590812441_f297f2a603.this.autoPlayTrack >= 0) {
               Audioplayer_1590812441_f297f2a603.this.playTrackAt(Audioplayer_1590812441_f297f2a603.this.autoPlayTrack);
               Audioplayer_1590812441_f297f2a603.this.autoPlayTrack = -1;
               Audioplayer_1590812441_f297f2a603.this.autoPlayPending = false;
            } else if (Audioplayer_1590812441_f297f2a603.this.autoPlayPending) {
               Audioplayer_1590812441_f297f2a603.this.playTrackAt(0);
               Audioplayer_1590812441_f297f2a603.this.autoPlayPending = false;
            }
         }

         // Runs whether or not reconciliation happened, so the indicators always show the saved
         // modes after a connect.
         Audioplayer_1590812441_f297f2a603.this.updateModeIcons();
      }

      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audioplayer_1590812441_f297f2a603.this.serviceBound = false;
      }
   };

   /**
    * Attaches the cache service, points it at the shared cache file and merges this screen's own
    * cache file into it; a disconnect clears the bound flag and the cached state snapshot.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         Audioplayer_1590812441_f297f2a603.this.audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
         Audioplayer_1590812441_f297f2a603.this.cacheBound = true;
         Audioplayer_1590812441_f297f2a603.this.audioCacheService.setCurrentFile("audio_cache.dat");
         Audioplayer_1590812441_f297f2a603.this.audioCacheService.loadAndMerge("Audioplayer_1590812441_f297f2a603_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audioplayer_1590812441_f297f2a603.this.cacheBound = false;
         Audioplayer_1590812441_f297f2a603.this.cacheState = null;
      }
   };

   // Toggles the current time label on and off while playback is paused.
   private Blinker blinker = new Blinker(new Runnable() {
      // Each tick shows the label if blinkVisible is set and hides it otherwise, then flips the
      // flag, so ticks alternate hidden and shown; with no time view the tick does nothing.
      @Override
      public final void run() {
         if (Audioplayer_1590812441_f297f2a603.this.timeCurrentView != null) {
            TextView view;
            int visibility;
            if (Audioplayer_1590812441_f297f2a603.this.blinkVisible) {
               view = Audioplayer_1590812441_f297f2a603.this.timeCurrentView;
               visibility = View.VISIBLE;
            } else {
               view = Audioplayer_1590812441_f297f2a603.this.timeCurrentView;
               visibility = View.INVISIBLE;
            }

            view.setVisibility(visibility);
            Audioplayer_1590812441_f297f2a603.this.blinkVisible = !Audioplayer_1590812441_f297f2a603.this.blinkVisible;
         }
      }
   });

   /**
    * Polls the service once a second while it plays: it copies the position into the seek bar and
    * time label, then reposts itself through the seek bar only while playback continues, so
    * pausing or stopping ends the loop on its own.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (Audioplayer_1590812441_f297f2a603.this.audioService != null) {
            if (Audioplayer_1590812441_f297f2a603.this.seekBar != null) {
               int currentPosition = Audioplayer_1590812441_f297f2a603.this.audioService.getCurrentPosition();
               // -1 means the service reports no position, so the label falls back to 0:00.
               if (currentPosition != -1) {
                  Audioplayer_1590812441_f297f2a603.this.seekBar.setProgress(currentPosition);
                  Audioplayer_1590812441_f297f2a603.this.setCurrentTimeText(TimeFormat.format(currentPosition));
               } else {
                  Audioplayer_1590812441_f297f2a603.this.seekBar.setProgress(currentPosition);
                  Audioplayer_1590812441_f297f2a603.this.setCurrentTimeText("0:00");
               }

               // The repost is delayed by 1000 ms, giving a one-second refresh of bar and label.
               if (Audioplayer_1590812441_f297f2a603.this.audioService.isPlaying()) {
                  Audioplayer_1590812441_f297f2a603.this.seekBar.postDelayed(Audioplayer_1590812441_f297f2a603.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Gives "audio_event": the section name lower-cased plus the suffix.
    */
   private static String getAnalyticsEventName() {
      return ANALYTICS_SECTION_NAME.toLowerCase() + "_event";
   }

   /**
    * Builds share text as the title, then whichever of album, artist and year exist in parentheses
    * joined by commas, then the URI when the item has a shareable one. For title Song, album Live
    * and artist Band it gives "Song (Live, Band)". Untitled items use the bare URI and a null item
    * an empty name; the result is wrapped in the listening_to string.
    */
   private String getListeningText(AudioItem playlistItem) {
      String playlistTitle = "";
      if (playlistItem != null) {
         String title = playlistItem.title;
         if (title != null && title.length() > 0) {
            playlistTitle = title;
            // Each part counts only when non-null and non-empty, so an empty album string is
            // skipped like a missing one.
            boolean hasAlbum = playlistItem.album != null && playlistItem.album.length() > 0;
            boolean hasArtist = playlistItem.artist != null && playlistItem.artist.length() > 0;
            boolean hasYear = playlistItem.year != null && playlistItem.year.length() > 0;
            boolean hasExtraInfo = hasAlbum || hasArtist || hasYear;
            if (hasExtraInfo) {
               playlistTitle += " (";
               if (hasAlbum) {
                  playlistTitle += playlistItem.album;
                  if (hasArtist) {
                     playlistTitle += ", ";
                     playlistTitle += playlistItem.artist;
                  }
                  if (hasYear) {
                     playlistTitle += ", ";
                     playlistTitle += playlistItem.year;
                  }
               } else if (hasArtist) {
                  playlistTitle += playlistItem.artist;
                  if (hasYear) {
                     playlistTitle += ", ";
                     playlistTitle += playlistItem.year;
                  }
               } else if (hasYear) {
                  playlistTitle += playlistItem.year;
               }
               playlistTitle += ")";
            }
            // Only titled items reach this step, so the URI always follows a non-empty title after
            // a space.
            if (playlistItem.hasShareableUri()) {
               if (playlistTitle.length() > 0) {
                  playlistTitle += " ";
               }
               playlistTitle += playlistItem.uri;
            }
         } else {
            // Untitled items fall back to the URI alone, with no parentheses and no second copy of
            // the URI.
            String filename = playlistItem.uri;
            if (filename != null && filename.length() > 0) {
               playlistTitle = playlistItem.uri;
            }
         }
      }
      return getString(R.string.listening_to, playlistTitle);
   }

   /**
    * Treats a missing telephony service as present, so only a device that reports PHONE_TYPE_NONE
    * counts as having no phone; that hides the ringtone menu entry and refuses ringtones in
    * setAsSound.
    */
   private boolean hasPhoneService() {
      TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * setAsSound refuses with a toast unless external storage is reported as mounted.
    */
   private static boolean isExternalStorageMounted() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Swaps the refresh item's view for the progress layout. Before the menu exists it only records
    * the request in startProgressWhenReady, which onCreateOptionsMenu replays once the item is
    * found.
    */
   private void startRefreshAnimation() {
      boolean deferProgress = true;
      if (this.refreshMenuItem != null) {
         deferProgress = false;
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      }

      this.startProgressWhenReady = deferProgress;
   }

   /**
    * Restores the plain refresh item and clears any deferred request, so a later menu build does
    * not restart the spinner.
    */
   private void stopRefreshAnimation() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Re-finds the seek bar and, when the service plays this playlist, enables it, sets its maximum
    * to the duration, refreshes position, total time and title, starts the one-second progress
    * loop if playing and installs the seek listener. Otherwise it resets everything to the
    * no-track look, stops blinking and redraws the list.
    */
   private void updatePlaybackUi() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when the title view has been dropped (after onStop or
               // playTrackAt) or no real title is shown, so text set by a broadcast stays
               // otherwise.
               if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int currentPosition = this.audioService.getCurrentPosition();
               String currentTime;
               if (currentPosition != -1) {
                  this.seekBar.setProgress(currentPosition);
                  currentTime = TimeFormat.format(currentPosition);
               } else {
                  this.seekBar.setProgress(0);
                  currentTime = "0:00";
               }

               this.setCurrentTimeText(currentTime);
               int duration = this.audioService.getDuration();
               this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // User drags seek the service only when it plays this playlist, though the time label
            // follows the drag either way; programmatic progress changes are ignored because
            // fromUser is false.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && Audioplayer_1590812441_f297f2a603.this.audioService != null) {
                     if (Audioplayer_1590812441_f297f2a603.this.isPlayingCurrentPlaylist()) {
                        Audioplayer_1590812441_f297f2a603.this.audioService.seekTo(progress);
                     }

                     Audioplayer_1590812441_f297f2a603.this.setCurrentTimeText(TimeFormat.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // Returns here so the disabled, no-track reset below applies only when this playlist
            // is not the one playing.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.stopBlinking();
         // The list is redrawn so rows built for the previous playback state are rebuilt.
         RecyclerView.Adapter adapter = this.trackList.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Shows exactly one of play and pause: pause only when playing is requested and the service is
    * on this playlist. Both buttons are looked up lazily and cached in their fields.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if (playing && this.isPlayingCurrentPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         this.pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Compares with isSameAs, so an equal playlist held as a different object still counts.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * False for a null URI or for the URI that last returned no page data, which makes
    * onPrepareDialog skip fetching it again.
    */
   private boolean isNewHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * True only when the cache service is attached, the name is non-empty, and the path the service
    * gives for that name exists on disk.
    */
   private boolean isCachedFileAvailable(String path) {
      return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
   }

   /**
    * Before API 23 the permission is granted at install, so the result is true; from API 23 on,
    * the user must allow writing system settings on a separate screen.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   /**
    * Player preferences under a fixed file name; REPEAT_MODE and PLAYLIST_MODE are stored here,
    * separate from the activity's own preferences used for list position.
    */
   private SharedPreferences getPlayerPreferences() {
      return this.getSharedPreferences("com.ixlerel.dev470543.app678250.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Uses the saved mode, which defaults to OFF when none was stored. Only when the preferences
    * object is unavailable does it fall back to the local playlist, then the service, then OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode result = this.readSavedRepeatMode();
      if (result == null) {
         if (this.playlist != null) {
            result = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            result = this.audioService.getRepeatMode();
         } else {
            result = Playlist.RepeatMode.OFF;
         }
      }

      return result;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode result = this.readSavedShuffleMode();
      if (result == null) {
         if (this.playlist != null) {
            result = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            result = this.audioService.getShuffleMode();
         } else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return result;
   }

   /**
    * A missing key yields OFF; a stored string that is not a RepeatMode name makes valueOf throw
    * IllegalArgumentException.
    */
   private Playlist.RepeatMode readSavedRepeatMode() {
      Playlist.RepeatMode result = null;
      SharedPreferences prefs = this.getPlayerPreferences();
      if (prefs != null) {
         result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      return result;
   }

   /**
    * A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode name makes valueOf
    * throw IllegalArgumentException.
    */
   private Playlist.ShuffleMode readSavedShuffleMode() {
      Playlist.ShuffleMode result = null;
      SharedPreferences prefs = this.getPlayerPreferences();
      if (prefs != null) {
         result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      return result;
   }

   /**
    * Scrolls to the row index saved by saveListState in the activity's own preferences, 0 when
    * nothing was saved; it runs each time refreshList rebinds the list.
    */
   private void restoreScrollPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listScrollPosition = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listScrollPosition);
         }
      }
   }

   /**
    * Writes the list position and, when a playlist exists, its player state and current index to
    * the activity's preferences; it runs on every pause and before a refresh.
    */
   private void saveListState() {
      if (this.layoutManager != null) {
         int currentListPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // No fully visible row, as with an empty list, is stored as 0 so the restore scrolls to
         // the top.
         if (currentListPos == RecyclerView.NO_POSITION) {
            currentListPos = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", currentListPos);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               // commit writes synchronously, so the values are on disk before this returns.
               editor.commit();
            }
         }
      }
   }

   /**
    * The seek bar is looked up if onStop dropped it; the total time label is left unchanged.
    */
   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * Both icons follow the saved modes, not necessarily the modes held by either playlist object.
    */
   private void updateModeIcons() {
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   // Hands the given playlist to the service, keeping the track the service is currently on.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         // With no service playlist the new playlist is handed over directly, with no index or
         // state copied.
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            // When the service's playlist equals the local one, no index is carried over and only
            // the state is copied before the hand-over.
            if (!servicePlaylist.equals(this.playlist)) {
               // A service playlist for different content is left untouched; the method returns
               // without replacing it.
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // Keeps the service playlist's current index when it still points at the item the
               // service is playing. Otherwise it looks that item up in the new playlist, first as
               // an item and then by URI, giving -1 when it is absent or nothing plays.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index outside the new playlist, including -1, leaves the new playlist's
               // current index as it was.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The service's playback state is copied onto the new playlist, so rows show playing
            // or paused without waiting for a broadcast.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startTrack = 0;
      }
   }

   /**
    * Adapter callback for a row tap; negative indexes are ignored, and any other index starts
    * playback at that row.
    */
   @Override
   public final void onTrackSelected(int trackIndex) {
      if (trackIndex < 0) {
         return;
      }

      this.playTrackAt(trackIndex);
      getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Adds entries whose item id is the track index and whose group id is the action: 6 info, 1
    * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes that pair. With no
    * playlist or an invalid index nothing is added.
    */
   @Override
   public final void populateTrackMenu(ContextMenu menu, int trackIndex) {
      if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
         AudioItem playlistItem = this.playlist.getItem(trackIndex);
         if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
            // The info entry is offered only when the row has an item; a null item gets the
            // generic header and no info entry.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtones need a phone, so that entry also requires hasPhoneService.
         if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audioplayer_1590812441_f297f2a603_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return reachabilityChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request 50 is the return from the system write-settings screen opened by
    * requestWriteSettingsPermission. If writing is now allowed, a pending sound action moves on to
    * the storage permission step; otherwise it is abandoned. The case has no break, so super also
    * receives every result.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
      case 50:
         if (this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      default:
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches control-bar taps. Play, pause and stop go to the service as start intents; prev
    * and next go through the service only when it plays this playlist, otherwise they move the
    * local current index and redraw the list; shuffle and repeat cycle the saved modes.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         Intent serviceIntent;
         if (id == R.id.play) {
            if (this.audioService != null) {
               // Play always hands over the local playlist first, so a tap replaces whatever the
               // service held, and starts at the local current index, or 0 with no playlist.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startTrack = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.ixlerel.dev470543.app678250.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            }
         } else if (id == R.id.prev) {
            // Without playback of this playlist, previous only moves the highlighted index and
            // nothing is played.
            if (this.isPlayingCurrentPlaylist()) {
               serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
               serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            } else if (this.playlist != null) {
               this.playlist.next(Playlist.PlaylistAdvance.MANUAL);
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
            Playlist.ShuffleMode shuffle = this.getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a tap while on
            // ONE_TRACK selects ALL_TRACKS.
            Playlist.RepeatMode repeat = this.getRepeatMode();
            switch (repeat) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id carries the track index that populateTrackMenu put there, and the group id
      // carries the action. An id of -1 is not from that menu.
      int index = item.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Info remembers the item and shows the progress dialog (id 3); onPrepareDialog then starts
      // the fetch from pendingTrackItem. A null item does nothing, but the event still counts as
      // handled.
      if (groupId == 6) {
         if (this.playlist != null) {
            AudioItem playlistItem = this.playlist.getItem(index);
            if (playlistItem != null) {
               this.pendingTrackItem = playlistItem;
               this.showDialog(3);
            }
         }
         return true;
      }

      switch (groupId) {
      // Sound actions need write-settings first and storage permission second; both paths end in
      // setAsSound, with the group id reused as the sound request code.
      case 1:
         if (this.ringtoneMenuEnabled) {
            if (this.canWriteSettings()) {
               this.ensureStoragePermission(1, index);
            } else {
               this.requestWriteSettingsPermission(1, index);
            }
         }
         break;
      case 2:
         if (this.notificationMenuEnabled) {
            if (this.canWriteSettings()) {
               this.ensureStoragePermission(2, index);
            } else {
               this.requestWriteSettingsPermission(2, index);
            }
         }
         break;
      case 3:
         if (this.alarmMenuEnabled) {
            if (this.canWriteSettings()) {
               this.ensureStoragePermission(3, index);
            } else {
               this.requestWriteSettingsPermission(3, index);
            }
         }
         break;
      case 4:
         if (this.shareMenuEnabled) {
            // Share builds text from the tapped track; should that text be empty, it names the
            // accent colour instead. A missing item or playlist shows a toast and nothing is sent.
            Intent shareIntent = null;
            if (this.playlist != null) {
               AudioItem trackItem = this.playlist.getItem(index);
               if (trackItem != null) {
                  String shareText = this.getListeningText(trackItem);
                  if (shareText.length() == 0) {
                     shareText = this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.accentColor));
                  }

                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }
         break;
      default:
         // Groups 11 to 19 are cache and playback actions on a row. serviceIntent and
         // playbackStarted collect their outcome so a single startService call and the analytics
         // step follow the switch.
         boolean playbackStarted = false;
         Intent serviceIntent = null;
         switch (groupId) {
         // Download then play, only for remote tracks that are not live streams. A play intent
         // carrying the index, playlist id, manager prefix, title and a pending reload intent is
         // wrapped in a PendingIntent and handed to the cache service, directly or inside a
         // DOWNLOAD intent with AUTOPLAY set.
         case 11:
            if (this.playlist != null) {
               AudioItem trackItem = this.playlist.getItem(index);
               if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                  // A fresh request code keeps this PendingIntent from matching an earlier one,
                  // since PendingIntents built from intents differing only in extras would
                  // otherwise be treated as the same.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = trackItem.title;
                  Intent playIntent = new Intent("com.ixlerel.dev470543.app678250.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590812441_f297f2a603_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.TITLE", title);
                  }

                  Intent loadIntent = Audioplayer_1590812441_f297f2a603_PlaylistManager.createLoadIntent(this, "Audioplayer_1590812441_f297f2a603_playlist.json");
                  // The reload intent is a manager load for the playlist JSON file, wrapped with
                  // its own fresh request code.
                  playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (pi != null) {
                     if (this.audioCacheService != null) {
                        this.audioCacheService.downloadFile(trackItem.uri, false, true, pi);
                     } else {
                        Intent downloadIntent = new Intent("com.ixlerel.dev470543.app678250.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY_INTENT", pi);
                        this.startService(downloadIntent);
                     }

                     playbackStarted = true;
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Download only, again limited to remote tracks that are not live streams; without the
         // bound service a DOWNLOAD intent with AUTOPLAY false is sent after the switch.
         case 12:
            if (this.playlist != null) {
               AudioItem trackItem = this.playlist.getItem(index);
               if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                  if (this.audioCacheService == null) {
                     serviceIntent = new Intent("com.ixlerel.dev470543.app678250.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", trackItem.uri);
                     serviceIntent.putExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY", false);
                  } else {
                     this.audioCacheService.download(trackItem.uri);
                  }
               }
            }
            break;
         // Cancelling a download needs the attached cache service; without it nothing happens.
         case 13:
            if (this.playlist != null && this.audioCacheService != null) {
               AudioItem trackItem = this.playlist.getItem(index);
               if (trackItem != null) {
                  this.audioCacheService.cancelDownload(trackItem.uri);
               }
            }
            break;
         // Both groups start playback of the tapped track through playTrackAt.
         case 14:
         case 15:
            this.playTrackAt(index);
            playbackStarted = true;
            break;
         // Pause and stop act only when the tapped row is the service's current track of this
         // playlist; otherwise no intent is sent.
         case 16:
            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
               this.audioService.startTrack = 0;
               this.audioService.setAutoResume(false);
               serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            }
            break;
         case 17:
            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
               this.audioService.startTrack = 0;
               this.audioService.setAutoResume(false);
               serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            }
            break;
         // Restart from zero. For the current track it also seeks the player to 0; for another
         // track it only resets the cached resume position, which needs the cache service. The
         // list is redrawn only when something changed.
         case 18:
            if (this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.audioService.startTrack = 0;
                  this.audioService.setAutoResume(false);
                  this.audioService.seekTo(0);
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setPlaybackPosition(this.playlist.getUri(index), 0);
                  }

                  changed = true;
               } else if (this.audioCacheService != null) {
                  this.audioCacheService.setPlaybackPosition(this.playlist.getUri(index), 0);
                  changed = true;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = this.trackList.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the cached file, directly through the service or by a DELETE intent when the
         // service is not attached.
         case 19:
            if (this.playlist != null) {
               AudioItem trackItem = this.playlist.getItem(index);
               if (trackItem != null) {
                  if (this.audioCacheService == null) {
                     serviceIntent = new Intent("com.ixlerel.dev470543.app678250.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", trackItem.uri);
                  } else {
                     this.audioCacheService.deleteCachedFile(trackItem.uri);
                  }
               }
            }
            break;
         // Unknown group ids go to super so other menus keep working.
         default:
            return super.onContextItemSelected(item);
         }

         if (serviceIntent != null) {
            this.startService(serviceIntent);
         }

         if (playbackStarted) {
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
         }
         break;
      }

      return true;
   }

   /**
    * Builds the controls, restores saved UI state and then obtains the playlist. When the manager
    * is idle, an expandable playlist is loaded through it and a fixed one is built from resources
    * and shown at once. When the manager is busy, only the expandable flags and the refresh
    * spinner are set, and its broadcast delivers the playlist later.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audioplayer_1590812441_f297f2a603_activity_title);
      // The control bar is a ViewStub inflated with the music_controls layout; NO_ID lets the
      // inflated root keep the id from its layout, which onToolbarSwatchReady looks up.
      ViewStub musicControlsStub = this.findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         musicControlsStub.setInflatedId(View.NO_ID);
         if (musicControlsStub.inflate() == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // trackList is used without a null check below and in refreshList, so the layout must
      // contain the recycler view.
      this.trackList = this.findViewById(R.id.recycler);
      this.trackList.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.layoutManager);
      if (this.accentColor == -1) {
         this.accentColor = ColorUtils.getAccentColor(this);
      }

      boolean gettingTrackInfo;
      if (savedInstanceState != null) {
         // A saved pending info item also counts as getting track info, which sets the cache age
         // passed to the manager to 0.
         gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = gettingTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.pendingTrackItem != null) {
            gettingTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         gettingTrackInfo = false;
      }

      Intent intent = this.getIntent();
      if (intent != null) {
         // -1 when the launch intent has no AutoPlayTrack extra.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // Starting a load while the manager is already loading would duplicate work, so a busy
      // manager is left to deliver its result by broadcast.
      if (!Audioplayer_1590812441_f297f2a603_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590812441_f297f2a603_track_types, R.array.Audioplayer_1590812441_f297f2a603_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // 86400000 ms is one day; while a track info dialog is shown or pending, 0 is passed
            // instead.
            long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
            Intent mgrIntent = new Intent("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.action.LOAD", null, this, Audioplayer_1590812441_f297f2a603_PlaylistManager.class);
            mgrIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", "Audioplayer_1590812441_f297f2a603_playlist.json");
            mgrIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            this.startService(mgrIntent);
         } else {
            // Fixed playlist: built synchronously with the saved shuffle and repeat modes and this
            // class as owner, then bound to the list by refreshList.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audioplayer_1590812441_f297f2a603/playlist_3";
            Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Audioplayer_1590812441_f297f2a603_track_files, R.array.Audioplayer_1590812441_f297f2a603_track_titles, R.array.Audioplayer_1590812441_f297f2a603_track_descriptions, R.array.Audioplayer_1590812441_f297f2a603_track_types);
            filled.source = Playlist.PlaylistSource.AUTOMATIC;
            filled.shuffleMode = this.getShuffleMode();
            filled.repeatMode = this.getRepeatMode();
            filled.ownerClass = this.getClass().getName();
            this.playlist = filled.build();
            this.refreshList();
         }
      } else {
         // Only a fresh start sets the flags here; after recreation the values restored from the
         // saved state are kept.
         if (savedInstanceState == null) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audioplayer_1590812441_f297f2a603_track_types, R.array.Audioplayer_1590812441_f297f2a603_track_files);
            this.playlistExpandable = expandable;
            this.needRefreshAction = expandable;
         }

         // A manager already expanding gets the refresh spinner, deferred until the menu exists if
         // needed.
         if (Audioplayer_1590812441_f297f2a603_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout adContainer = this.findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adContainer);
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 asks applyThemeColor to take the tint from the toolbar theme until a swatch colour
      // arrives.
      this.applyThemeColor(-1);
   }

   /**
    * Id 2 is the track info dialog and id 3 the indeterminate progress shown during an info fetch.
    * Closing the info dialog by OK or cancel clears showingTrackInfo; cancelling the progress
    * dialog with a task running cancels that task and removes dialog 3 so it is rebuilt next time.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Audioplayer_1590812441_f297f2a603.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audioplayer_1590812441_f297f2a603.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if (Audioplayer_1590812441_f297f2a603.this.currentTask != null) {
                  Audioplayer_1590812441_f297f2a603.this.currentTask.cancel(true);
                  Audioplayer_1590812441_f297f2a603.this.currentTask = null;
                  Audioplayer_1590812441_f297f2a603.this.pendingTrackItem = null;
                  Audioplayer_1590812441_f297f2a603.this.removeDialog(3);
               }
            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * The share item is pinned to the action bar or removed by shareMenuShown. The refresh item
    * stays only when needRefreshAction is set, and a spinner requested before the menu existed
    * starts now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareMenuShown) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adContainer = this.findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adContainer);
   }

   /**
    * Cancels any info fetch still running and drops the pending item and service references before
    * the base teardown.
    */
   @Override
   public void onDestroy() {
      if (this.currentTask != null) {
         this.currentTask.cancel(true);
         this.currentTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Handled items return true; the shuffle items return false, so super also receives them, and
    * repeat items without a playlist fall through to super too.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Playlist.ShuffleMode shuffle;
      Playlist.RepeatMode repeat;
      boolean result;
      switch (item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         result = true;
         break;
      case R.id.refresh:
         // The list position is saved before expanding, so refreshList restores it when
         // PLAYLIST_EXPANDED delivers the new playlist.
         this.saveListState();
         this.expandPlaylist();
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         result = true;
         break;
      // Repeat choices from the menu need a playlist and pass no message, so they change the mode
      // without a toast.
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            repeat = Playlist.RepeatMode.ALL_TRACKS;
            this.setRepeatMode(repeat, null);
            result = true;
         } else {
            result = false;
         }
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            repeat = Playlist.RepeatMode.OFF;
            this.setRepeatMode(repeat, null);
            result = true;
         } else {
            result = false;
         }
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            repeat = Playlist.RepeatMode.ONE_TRACK;
            this.setRepeatMode(repeat, null);
            result = true;
         } else {
            result = false;
         }
         break;
      case R.id.share:
         // Prefers the service's now-playing text, but not the "no track" text, and appends the
         // URL for web items. Without a prepared service it falls back to the local current track,
         // then to the accent colour's name.
         String shareText = "";
         if (this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem playlistItem = this.audioService.getCurrentItem();
            if (playlistItem != null && playlistItem.hasShareableUri()) {
               if (shareText.length() > 0) {
                  shareText += " ";
               }

               shareText += playlistItem.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.getListeningText(this.playlist.getCurrentItem());
         }

         if (shareText.length() == 0) {
            shareText = this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.accentColor));
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(intent);
         result = true;
         break;
      case R.id.shuffle_mode_off:
         shuffle = Playlist.ShuffleMode.SEQUENTIAL;
         this.setShuffleMode(shuffle, null);
         result = false;
         break;
      case R.id.shuffle_mode_on:
         shuffle = Playlist.ShuffleMode.SHUFFLE;
         this.setShuffleMode(shuffle, null);
         result = false;
         break;
      case R.id.stop:
         if (this.audioService != null) {
            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(serviceIntent);
         }

         result = true;
         break;
      default:
         result = false;
      }

      return result || super.onOptionsItemSelected(item);
   }

   /**
    * List position is saved on every pause, not only when the screen finishes.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListState();
      this.retainingConfig = false;
   }

   /**
    * Fills the open track info dialog from the trackInfo fields.
    */
   void updateTrackInfoViews() {
      if (this.showingTrackInfo && this.trackInfoView != null) {
         TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
         if (titleView != null) {
            // An empty or null title shows the track_has_no_title string instead of hiding the
            // line.
            titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
         }

         // Artist, album, year, the status text and description repeat one pattern: a non-empty
         // value shows heading, rule and text; otherwise all three are hidden.
         View heading = this.trackInfoView.findViewById(R.id.artist_heading);
         View rule = this.trackInfoView.findViewById(R.id.artist_line);
         TextView textView = this.trackInfoView.findViewById(R.id.artist_text);
         if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (rule != null) {
               rule.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
               textView.setText(this.trackInfoArtist);
               textView.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (rule != null) {
               rule.setVisibility(View.GONE);
            }

            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
         }

         heading = this.trackInfoView.findViewById(R.id.album_heading);
         rule = this.trackInfoView.findViewById(R.id.album_line);
         textView = this.trackInfoView.findViewById(R.id.album_text);
         if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (rule != null) {
               rule.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
               textView.setText(this.trackInfoAlbum);
               textView.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (rule != null) {
               rule.setVisibility(View.GONE);
            }

            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
         }

         heading = this.trackInfoView.findViewById(R.id.year_heading);
         rule = this.trackInfoView.findViewById(R.id.year_line);
         textView = this.trackInfoView.findViewById(R.id.year_text);
         if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (rule != null) {
               rule.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
               textView.setText(this.trackInfoYear);
               textView.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (rule != null) {
               rule.setVisibility(View.GONE);
            }

            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
         }

         heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         rule = this.trackInfoView.findViewById(R.id.shoutcast_line);
         textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
         if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (rule != null) {
               rule.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
               textView.setText(this.trackInfoShoutcast);
               textView.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (rule != null) {
               rule.setVisibility(View.GONE);
            }

            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
         }

         heading = this.trackInfoView.findViewById(R.id.description_heading);
         rule = this.trackInfoView.findViewById(R.id.description_line);
         textView = this.trackInfoView.findViewById(R.id.description_text);
         if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (rule != null) {
               rule.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
               textView.setText(this.trackInfoDescription);
               textView.setVisibility(View.VISIBLE);
               // The saved scroll is applied in a post, after layout has taken the new
               // description, so the offset is not clamped to the old content height.
               final ScrollView scroller = this.trackInfoView.findViewById(R.id.scrollview);
               if (scroller != null) {
                  scroller.post(new Runnable() {
                     @Override
                     public final void run() {
                        scroller.scrollTo(0, Audioplayer_1590812441_f297f2a603.this.trackInfoScrollY);
                     }
                  });
               }

               return;
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (rule != null) {
               rule.setVisibility(View.GONE);
            }

            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
         }
      }
   }

   /**
    * Runs each time a managed dialog is shown. For 2 it refills the info view. For 3 it starts the
    * fetch for pendingTrackItem: live streams fetch their page unless that URI last failed, assets
    * read metadata from their file descriptor, and other tracks are fetched remotely. With no
    * pending item, dialog 3 is removed again by a post.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         this.updateTrackInfoViews();
      } else if (id == 3) {
         final AudioItem trackItem = this.pendingTrackItem;
         if (trackItem != null) {
            // Live streams use the page fetch; a URI that last failed shows empty info at once.
            if (trackItem.type.isLiveStream()) {
               if (this.isNewHtml(trackItem.uri)) {
                  this.pendingTrackItem = trackItem;
                  TaskBase.TaskCompleteListener<FetchResult> htmlCallback = new TaskBase.TaskCompleteListener<FetchResult>() {
                     @Override
                     public final void onTaskFinished(FetchResult info) {
                        // A null result marks the URI as bad so later requests skip the fetch; a
                        // real result clears that mark. Either way the info dialog opens.
                        if (info == null) {
                           Audioplayer_1590812441_f297f2a603.this.lastBadHtml = trackItem.uri;
                           Audioplayer_1590812441_f297f2a603.this.showTrackInfo(trackItem, FetchResult.empty());
                        } else {
                           Audioplayer_1590812441_f297f2a603.this.lastBadHtml = null;
                           Audioplayer_1590812441_f297f2a603.this.showTrackInfo(trackItem, info);
                        }
                     }
                  };
                  HtmlFetchTask fetch = new HtmlFetchTask(htmlCallback);
                  this.currentTask = fetch;
                  fetch.execute(new String[]{trackItem.uri});
                  return;
               }

               this.showTrackInfo(trackItem, FetchResult.empty());
               return;
            }

            this.pendingTrackItem = trackItem;
            TaskBase.TaskCompleteListener<FetchResult> infoCallback = new TaskBase.TaskCompleteListener<FetchResult>() {
               @Override
               public final void onTaskFinished(FetchResult info) {
                  Audioplayer_1590812441_f297f2a603.this.showTrackInfo(trackItem, info);
               }
            };
            // Asset tracks are read from the packaged file; all other non-live tracks use the
            // remote fetch below.
            if (trackItem.isAsset()) {
               AssetInfoTask fetch = new AssetInfoTask(infoCallback);
               this.currentTask = fetch;
               try {
                  String filename = trackItem.uri;
                  String folderName = this.playlist.folder;
                  // The asset path joins the playlist folder and file name when a folder is set;
                  // folder music and file a.mp3 give music/a.mp3, while an empty or null folder
                  // uses the file name alone.
                  String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + filename : filename;
                  fetch.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.currentTask = null;
                  this.pendingTrackItem = null;
                  if (this.uiHandler != null) {
                     this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audioplayer_1590812441_f297f2a603.this.showTrackInfo(trackItem, FetchResult.empty());
                        }
                     });
                  }

                  return;
               }
            }

            RemoteInfoTask fetch = new RemoteInfoTask(infoCallback);
            this.currentTask = fetch;
            fetch.execute(new String[]{trackItem.uri});
            return;
         }

         // Removal is posted because the dialog is still being prepared when this runs.
         if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Audioplayer_1590812441_f297f2a603.this.removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries that match the saved modes before the menu appears, so the radio
    * state follows changes made with the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            MenuItem shuffleItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleItem != null) {
               shuffleItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int repeatId = R.id.repeat_mode_off;
            // ONE_TRACK checks repeat_mode_single and ALL_TRACKS repeat_mode_all; OFF and any
            // other mode keep repeat_mode_off.
            switch (mode) {
            case ONE_TRACK:
               repeatId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               repeatId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(repeatId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 come from ensureStoragePermission and select ringtone, notification and
    * alarm. A grant applies the sound to pendingTrackIndex, while a denial or empty result does
    * nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // Pending values are cleared after every result, other request codes included.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.onActivityRestart();
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves every value onCreate reads back, under the same keys, including the pending info item
    * and the dialog's scroll read live from its view.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      if (this.pendingTrackItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      // The key must match the one onCreate reads, spelling included.
      savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scroller = this.trackInfoView.findViewById(R.id.scrollview);
         if (scroller != null) {
            this.trackInfoScrollY = scroller.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      savedInstanceState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the player once per start cycle and registers the three local receivers only when not
    * yet registered; the receiver fields double as registration flags, which onStop clears.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         // Binding uses a START action intent; BIND_AUTO_CREATE creates the service when it is not
         // running.
         Intent intent = new Intent("com.ixlerel.dev470543.app678250.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      // The service receiver listens for state, now-playing text, position, track and error
      // broadcasts.
      if (this.audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app678250.broadcast.STATE_CHANGED");
         filter.addAction("com.ixlerel.dev470543.app678250.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ixlerel.dev470543.app678250.broadcast.POSITION_CHANGED");
         filter.addAction("com.ixlerel.dev470543.app678250.broadcast.TRACK_CHANGED");
         filter.addAction("com.ixlerel.dev470543.app678250.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, filter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app678250.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.ixlerel.dev470543.app678250.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // Refreshes the controls at once, before the connection callback, using whatever service
      // reference remains from earlier.
      this.updatePlaybackUi();
   }

   /**
    * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
    * cache sync, unbinds the player and unregisters the receivers.
    */
   @Override
   public void onStop() {
      super.onStop();
      // Skipping the save while one runs keeps two SAVE requests from overlapping.
      if (this.playlistExpandable && !Audioplayer_1590812441_f297f2a603_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // bindRequested alone is enough to unbind, since a bind may still be connecting.
      if (this.serviceBound || this.bindRequested) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if (this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // The title view and seek bar are dropped so the next start looks them up again, and the
      // spinner is stopped with its deferred request cleared.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * A primary colour of -1 leaves the control bar's background alone; the accent colour then sets
    * the tints, where -1 again means take them from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
      if (primaryColor != -1) {
         this.toolbarColor = primaryColor;
         LinearLayout musicControlsView = this.findViewById(R.id.music_controls);
         if (musicControlsView != null) {
            musicControlsView.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColor(accentColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Second step of setting a sound. It records the request and then either calls setAsSound at
    * once when storage writing is granted, asks in a rationale dialog before requesting, or
    * requests directly with the sound code as request code, leaving onRequestPermissionsResult to
    * finish.
    */
   private void ensureStoragePermission(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      // When permission is missing, the pending pair stays set until the dialog or permission
      // callback clears it.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audioplayer_1590812441_f297f2a603.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audioplayer_1590812441_f297f2a603.this.pendingRequestCode);
                     return;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     Audioplayer_1590812441_f297f2a603.this.pendingRequestCode = -1;
                     Audioplayer_1590812441_f297f2a603.this.pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audioplayer_1590812441_f297f2a603.this.pendingRequestCode = -1;
                  Audioplayer_1590812441_f297f2a603.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         // No rationale is due, so the system prompt appears directly.
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         return;
      }

      switch (requestCode) {
      case 1:
         this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Ends a fetch: clears the task and pending item at once, then posts the swap from the progress
    * dialog to the info dialog with the scroll reset, so it runs after any dialog preparation in
    * progress.
    */
   void showTrackInfo(final AudioItem item, final FetchResult info) {
      this.currentTask = null;
      this.pendingTrackItem = null;
      if (this.uiHandler != null) {
         this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
               Audioplayer_1590812441_f297f2a603.this.removeDialog(3);
               Audioplayer_1590812441_f297f2a603.this.setTrackInfo(item, info);
               Audioplayer_1590812441_f297f2a603.this.trackInfoScrollY = 0;
               Audioplayer_1590812441_f297f2a603.this.showingTrackInfo = true;
               Audioplayer_1590812441_f297f2a603.this.showDialog(2);
               Audioplayer_1590812441_f297f2a603.this.isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Fills the info fields. A real fetch result adds the fetched song title to the item title and
    * fills the status text with online state, current and unique listeners, peak, maximum and
    * bitrate lines; FetchResult.empty() or null gives the item title and no status. Artist, album
    * and year are always blanked, and the description comes from the item.
    */
   private void setTrackInfo(AudioItem item, FetchResult info) {
      String description;
      if (info != null && info != FetchResult.empty()) {
         String separator = System.getProperty("line.separator");
         // The fetched song title follows the item title after two line separators; an empty song
         // title leaves the item title alone.
         this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
         // A status of 0 reads as offline and any other value as online.
         description = new StringBuilder()
               .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
               .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
      } else {
         this.trackInfoTitle = item.title;
         description = "";
      }

      this.trackInfoShoutcast = description;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Empties the track info fields, so nothing of an earlier track is shown.
    */
   void clearTrackInfo() {
      this.trackInfoTitle = "";
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoShoutcast = "";
      this.trackInfoDescription = "";
   }

   /**
    * Called once the track info fields hold a new track's text: like a fetched result, it opens
    * scrolled to the top.
    */
   void updateTrackInfoText() {
      this.trackInfoScrollY = 0;
   }

   /**
    * Applies a shuffle mode to the local playlist, the service playlist, the icon and the
    * preferences, toasting the message when one is given. Choosing shuffle reshuffles the local
    * playlist at once.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service playlist is reshuffled unless it has the same tracks as the local one; with
         // no local playlist it is always reshuffled.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences prefs = this.getPlayerPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * SEQUENTIAL and unknown modes reset the drawable and use the inactive tint; SHUFFLE changes
    * only the tint to active.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (mode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   private void startBlinking() {
      if (this.blinker != null) {
         this.blinker.start();
      }
   }

   /**
    * Stopping also forces the label visible, so a stop during a hidden phase does not leave it
    * hidden; without a time view nothing is stopped.
    */
   private void stopBlinking() {
      if (this.blinker != null && this.timeCurrentView != null) {
         this.blinker.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Empty or null messages are dropped; otherwise the shared toast is reused with new text.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Moves the local current index, then, when the adapter has an item there and the service is
    * known, hands over the playlist and sends a play intent with that index. The title view is
    * dropped so the next update rewrites the title.
    */
   private void playTrackAt(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      // The cast relies on refreshList having installed a PlaylistAdapter; before that the adapter
      // is null and nothing is played.
      PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
      if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startTrack = 0;
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.ixlerel.dev470543.app678250.extra.TRACK_INDEX", index);
         this.startService(intent);
         this.trackTitleView = null;
         // When not bound, it binds again with the play intent and leaves the UI refresh to the
         // connection callback.
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updatePlaybackUi();
      }
   }

   /**
    * Pushes the mode to the service and the local playlist, updates the icon, saves it under
    * REPEAT_MODE and toasts any message; menu choices pass null to stay silent.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences prefs = this.getPlayerPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * ONE_TRACK shows the single-repeat drawable; ALL_TRACKS shows the plain one tinted active; OFF
    * and other modes show the plain one tinted inactive.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeat) {
      ImageView repeatView = this.findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         switch (repeat) {
         case OFF:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   /**
    * Installs the adapter once and later only swaps its playlist, then restores the scroll
    * position and handles auto-play. A launch track or pending auto-play starts only when the
    * service is stopped, or paused on a different playlist, so a paused session of this playlist
    * stays paused.
    */
   private void refreshList() {
      if (this.trackList == null) {
         return;
      }

      // The adapter receives this activity as context and as both row listeners.
      if (this.trackList.getAdapter() == null) {
         this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1590812441_f297f2a603));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreScrollPosition();
      if (this.playlist != null && this.audioService != null) {
         boolean sameAsService;
         // The launch track takes priority over a pending auto-play of track 0.
         if (this.autoPlayTrack >= 0) {
            sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
               this.playTrackAt(this.autoPlayTrack);
            }

            // Reset even when nothing played, so the launch track is tried only once.
            this.autoPlayTrack = -1;
         } else {
            if (!this.autoPlayPending) {
               return;
            }

            sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
               this.playTrackAt(0);
            }
         }

         this.autoPlayPending = false;
      }
   }

   /**
    * Asks the manager to rebuild the playlist from the four resource arrays and save it to the
    * JSON file afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an expanding error
    * arrives.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1590812441_f297f2a603_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audioplayer_1590812441_f297f2a603/playlist_3";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClass = this.getClass().getName();
      // The empty template carrying the id, modes and owner is handed over through the manager's
      // static current playlist before the service starts.
      Audioplayer_1590812441_f297f2a603_PlaylistManager.setCurrentPlaylist(builder.build());
      expandIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590812441_f297f2a603_track_files);
      expandIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590812441_f297f2a603_track_titles);
      expandIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590812441_f297f2a603_track_descriptions);
      expandIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590812441_f297f2a603_track_types);
      expandIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", "Audioplayer_1590812441_f297f2a603_playlist.json");
      expandIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      this.startRefreshAnimation();
   }

   /**
    * Passes the playlist through the manager's static slot and then starts a SAVE for the JSON
    * file; the slot must be set first because the intent carries only the file name.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.action.SAVE", null, this, Audioplayer_1590812441_f297f2a603_PlaylistManager.class);
      saveIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", "Audioplayer_1590812441_f297f2a603_playlist.json");
      Audioplayer_1590812441_f297f2a603_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Both buttons share one listener, which tells them apart by its which argument; dismissal
    * calls the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Final step of setting a sound. It needs mounted storage, a playlist and a valid index; live
    * streams are refused, and ringtones also need phone service. Otherwise SetRingtoneService
    * receives the item, folder and type. Each failure shows its own toast.
    */
   private void setAsSound(int index, int soundType) {
      if (isExternalStorageMounted()) {
         if (this.playlist != null) {
            AudioItem trackItem;
            if (this.playlist.isValidIndex(index)) {
               trackItem = this.playlist.getItem(index);
            } else {
               trackItem = null;
            }

            if (trackItem != null) {
               if (trackItem.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               } else if (this.hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                  Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                  ringtoneIntent.putExtra("com.ixlerel.dev470543.app678250.SetRingtoneService.AUDIO_ITEM", trackItem);
                  ringtoneIntent.putExtra("com.ixlerel.dev470543.app678250.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  ringtoneIntent.putExtra("com.ixlerel.dev470543.app678250.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(ringtoneIntent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * First step when settings cannot be written: stores the pending pair and, on OK, opens the
    * system page for this package with request 50, which onActivityResult handles. Cancel or
    * dismissal clears the pair.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               // The package URI makes the settings screen open on this app's own entry.
               settingsIntent.setData(Uri.parse("package:com.ixlerel.dev470543.app678250"));
               Audioplayer_1590812441_f297f2a603.this.startActivityForResult(settingsIntent, 50);
               return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               Audioplayer_1590812441_f297f2a603.this.pendingRequestCode = -1;
               Audioplayer_1590812441_f297f2a603.this.pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audioplayer_1590812441_f297f2a603.this.pendingRequestCode = -1;
            Audioplayer_1590812441_f297f2a603.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * The view is looked up on first use and cached; without it the text is dropped.
    */
   private void setTotalTimeText(String text) {
      if (this.timeTotalView == null) {
         this.timeTotalView = this.findViewById(R.id.time_total);
      }

      if (this.timeTotalView != null) {
         this.timeTotalView.setText(text);
      }
   }

   /**
    * Chooses the active tint from the given colour, or for -1 from the toolbar theme's icon
    * colour, keeping the old tint when no theme resolves. The inactive tint is derived from the
    * active one by the theme, or equals it without a theme. Playback buttons, title and times get
    * the active tint; shuffle and repeat start inactive.
    */
   private void applyThemeColor(int color) {
      if (color == -1) {
         int themeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
         if (themeRes != 0) {
            color = ThemeUtils.getIconColor(ThemeUtils.wrapContext(this, themeRes));
            this.activeTint = color;
         }
      } else {
         this.activeTint = color;
      }

      // Starting from the active tint means a screen without a toolbar theme shows both indicators
      // in the same colour as the buttons.
      this.inactiveTint = this.activeTint;
      int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.inactiveTint = ThemeUtils.getSecondaryIconColor(ThemeUtils.wrapContext(this, toolbarTheme), this.activeTint);
      }

      ImageView playView = this.findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = this.findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = this.findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(this.activeTint);
      }

      TextView currentTimeView = this.findViewById(R.id.time_current);
      if (currentTimeView != null) {
         currentTimeView.setTextColor(this.activeTint);
      }

      ImageView prevView = this.findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = this.findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = this.findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeView = this.findViewById(R.id.time_total);
      if (totalTimeView != null) {
         totalTimeView.setTextColor(this.activeTint);
      }
   }

   /**
    * Maps the three RingtoneManager types used here to display names; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      String result;
      switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
         result = this.getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         result = this.getString(R.string.notification_sound);
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_ALARM:
         result = this.getString(R.string.alarm_sound);
      }

      return result;
   }

   private void setCurrentTimeText(String text) {
      if (this.timeCurrentView == null) {
         this.timeCurrentView = this.findViewById(R.id.time_current);
      }

      if (this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }
   }

   /**
    * statusText is recorded even when the view cannot be found, so the title is saved and restored
    * with the instance state.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.ixlerel.dev470543.app678250.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.ixlerel.dev470543.app678250.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles manager results. LOADED and EXPANDED adopt the manager's current playlist with the
    * saved modes, sync it to the service and rebuild the list and icons; LOADED also saves it back
    * and refreshes the playback UI. NOT_LOADED starts an expansion, and an ERROR with
    * ERROR_EXPANDING stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         boolean syncService = true;
         if (loaded) {
            // syncService is false when no service is bound or it holds a different non-null
            // playlist, leaving that playlist alone. It is evaluated before this.playlist is
            // replaced, so it compares against the old playlist.
            if (Audioplayer_1590812441_f297f2a603.this.audioService == null || Audioplayer_1590812441_f297f2a603.this.audioService.getPlaylist() != null && !Audioplayer_1590812441_f297f2a603.this.audioService.getPlaylist().isSameAs(Audioplayer_1590812441_f297f2a603.this.playlist)) {
               syncService = false;
            }

            // The saved modes override whatever the loaded playlist carries.
            Playlist.RepeatMode repeat = Audioplayer_1590812441_f297f2a603.this.getRepeatMode();
            Playlist.ShuffleMode shuffle = Audioplayer_1590812441_f297f2a603.this.getShuffleMode();
            Playlist loadedPlaylist = Audioplayer_1590812441_f297f2a603_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               Audioplayer_1590812441_f297f2a603.this.playlist = loadedPlaylist;
               Audioplayer_1590812441_f297f2a603.this.playlist.repeatMode = repeat;
               Audioplayer_1590812441_f297f2a603.this.playlist.shuffleMode = shuffle;
               Audioplayer_1590812441_f297f2a603.this.syncServicePlaylist(Audioplayer_1590812441_f297f2a603.this.playlist);
               Audioplayer_1590812441_f297f2a603.this.refreshList();
               Audioplayer_1590812441_f297f2a603.this.updateModeIcons();
               Audioplayer_1590812441_f297f2a603.this.savePlaylist();
               if (syncService) {
                  // audioService is non-null here because syncService is true only when a service
                  // exists.
                  Audioplayer_1590812441_f297f2a603.this.audioService.setPlaylist(Audioplayer_1590812441_f297f2a603.this.playlist);
                  Audioplayer_1590812441_f297f2a603.this.audioService.startTrack = 0;
               }

               Audioplayer_1590812441_f297f2a603.this.updatePlaybackUi();
               if (Audioplayer_1590812441_f297f2a603.this.audioService != null && Audioplayer_1590812441_f297f2a603.this.isPlayingCurrentPlaylist() && Audioplayer_1590812441_f297f2a603.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audioplayer_1590812441_f297f2a603.this.startBlinking();
               }
            }
            return;
         }

         // A missing stored playlist leads to a full expansion from the resource arrays.
         if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audioplayer_1590812441_f297f2a603.this.expandPlaylist();
            return;
         }

         if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Audioplayer_1590812441_f297f2a603.this.audioService == null || Audioplayer_1590812441_f297f2a603.this.audioService.getPlaylist() != null && !Audioplayer_1590812441_f297f2a603.this.audioService.getPlaylist().isSameAs(Audioplayer_1590812441_f297f2a603.this.playlist)) {
               syncService = false;
            }

            Playlist.RepeatMode repeat = Audioplayer_1590812441_f297f2a603.this.getRepeatMode();
            Playlist.ShuffleMode shuffle = Audioplayer_1590812441_f297f2a603.this.getShuffleMode();
            Playlist expandedPlaylist = Audioplayer_1590812441_f297f2a603_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               Audioplayer_1590812441_f297f2a603.this.playlist = expandedPlaylist;
               Audioplayer_1590812441_f297f2a603.this.playlist.repeatMode = repeat;
               Audioplayer_1590812441_f297f2a603.this.playlist.shuffleMode = shuffle;
               Audioplayer_1590812441_f297f2a603.this.syncServicePlaylist(Audioplayer_1590812441_f297f2a603.this.playlist);
               Audioplayer_1590812441_f297f2a603.this.refreshList();
               Audioplayer_1590812441_f297f2a603.this.updateModeIcons();
               if (syncService) {
                  Audioplayer_1590812441_f297f2a603.this.audioService.setPlaylist(Audioplayer_1590812441_f297f2a603.this.playlist);
                  Audioplayer_1590812441_f297f2a603.this.audioService.startTrack = 0;
               }
            }

            // The spinner stops even when no expanded playlist arrived.
            Audioplayer_1590812441_f297f2a603.this.stopRefreshAnimation();
            return;
         }

         if (!"com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixlerel.dev470543.app678250.Audioplayer_1590812441_f297f2a603.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.STATUS");
            if (status != null) {
               // valueOf throws for a status string that is not a PlaylistStatus name; statuses
               // other than ERROR_EXPANDING are ignored.
               switch (PlaylistStatus.valueOf(status)) {
               case ERROR_EXPANDING:
                  Audioplayer_1590812441_f297f2a603.this.stopRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Applies playback broadcasts to the UI, but only while the service plays this activity's
    * playlist. STATE_CHANGED updates buttons, blink, title and progress for each state and redraws
    * the list; POSITION_CHANGED moves the bar and time; NOW_PLAYING_TEXT_CHANGED sets the title;
    * ERROR shows its message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts about any other playlist are ignored entirely, so another screen's playback
         // does not change these controls.
         if (!Audioplayer_1590812441_f297f2a603.this.isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.ixlerel.dev470543.app678250.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.STATE");
            intent.getIntExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);
            // valueOf throws on a missing or unknown state name.
            switch (AudioService.PlaybackState.valueOf(state)) {
            case Preparing:
               if (Audioplayer_1590812441_f297f2a603.this.audioService != null) {
                  Audioplayer_1590812441_f297f2a603.this.setTrackTitle(Audioplayer_1590812441_f297f2a603.this.audioService.getNowPlayingText());
               }

               Audioplayer_1590812441_f297f2a603.this.updatePlayPauseButtons(true);
               Audioplayer_1590812441_f297f2a603.this.stopBlinking();
               if (Audioplayer_1590812441_f297f2a603.this.seekBar != null) {
                  Audioplayer_1590812441_f297f2a603.this.seekBar.setProgress(0);
               }

               Audioplayer_1590812441_f297f2a603.this.setCurrentTimeText("0:00");
               break;
            case Stopped:
               Audioplayer_1590812441_f297f2a603.this.resetProgress();
               Audioplayer_1590812441_f297f2a603.this.updatePlayPauseButtons(false);
               Audioplayer_1590812441_f297f2a603.this.stopBlinking();
               // After a stop, a real title is blanked but the no-track text is kept.
               if (Audioplayer_1590812441_f297f2a603.this.statusText != null && !Audioplayer_1590812441_f297f2a603.this.statusText.equals(Audioplayer_1590812441_f297f2a603.this.getString(R.string.no_track))) {
                  Audioplayer_1590812441_f297f2a603.this.setTrackTitle("");
               }
               break;
            case Playing:
               Audioplayer_1590812441_f297f2a603.this.updatePlaybackUi();
               Audioplayer_1590812441_f297f2a603.this.updatePlayPauseButtons(true);
               Audioplayer_1590812441_f297f2a603.this.stopBlinking();
               break;
            case Paused:
               Audioplayer_1590812441_f297f2a603.this.updatePlayPauseButtons(false);
               Audioplayer_1590812441_f297f2a603.this.startBlinking();
               break;
            default:
               break;
            }

            RecyclerView.Adapter adapter = Audioplayer_1590812441_f297f2a603.this.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if ("com.ixlerel.dev470543.app678250.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates need the seek bar and are ignored until updatePlaybackUi finds it
            // again.
            if (Audioplayer_1590812441_f297f2a603.this.seekBar != null) {
               int position = intent.getIntExtra("com.ixlerel.dev470543.app678250.extra.SEEK_POSITION", 0);
               Audioplayer_1590812441_f297f2a603.this.seekBar.setProgress(position);
               Audioplayer_1590812441_f297f2a603.this.setCurrentTimeText(TimeFormat.format(position));
            }
            return;
         }

         if ("com.ixlerel.dev470543.app678250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.NOW_PLAYING_TEXT");
            if (nowPlaying != null && nowPlaying.length() != 0) {
               // While the service is stopped, new text blanks a real title instead of showing it;
               // empty or missing text shows the no-track string.
               if (Audioplayer_1590812441_f297f2a603.this.audioService != null && Audioplayer_1590812441_f297f2a603.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audioplayer_1590812441_f297f2a603.this.statusText != null && !Audioplayer_1590812441_f297f2a603.this.statusText.equals(Audioplayer_1590812441_f297f2a603.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = Audioplayer_1590812441_f297f2a603.this.getString(R.string.no_track);
            }

            Audioplayer_1590812441_f297f2a603.this.setTrackTitle(nowPlaying);
            return;
         }

         // Only ERROR changes the title; TRACK_CHANGED causes no action here.
         if (!"com.ixlerel.dev470543.app678250.broadcast.TRACK_CHANGED".equals(action) && "com.ixlerel.dev470543.app678250.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               Audioplayer_1590812441_f297f2a603.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   // Brings the cache state of every playlist item in line with the files on disk and the player.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Activity whose playlist and services are read; it must be set before execute, since
       * doInBackground dereferences it unchecked.
       */
      Audioplayer_1590812441_f297f2a603 activity;

      /**
       * Walks the playlist and corrects each item's cache record, returning whether anything
       * changed; the loop stops early once the task is cancelled. Without an attached cache
       * service it returns false.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && this.activity.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoFetchEnabled();
            if (this.activity.audioService != null) {
               boolean isServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // When this is not the service's playlist, currentItem is AudioItem.empty(), and
               // isCurrentItem matters below only together with isServicePlaylist.
               AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem trackItem = this.activity.playlist.getItem(i);
                  if (trackItem != null) {
                     String file = trackItem.uri;
                     boolean isCurrentItem = trackItem.isSameAs(currentItem);
                     if (this.activity.audioCacheService.contains(file)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(file);
                        // Pre-downloaded items lose their flag when caching is off or their file
                        // is gone.
                        if (cacheItem.predownloaded) {
                           if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.cachedFileName))) {
                              this.activity.audioCacheService.setItemFlag(file, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.cachedFileName)) {
                              this.activity.audioCacheService.setItemFlag(file, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // Queued items start downloading when auto-fetch is on, except local
                        // tracks and live streams.
                        if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                           if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                              this.activity.audioCacheService.download(trackItem.uri);
                           }
                        } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
                           this.activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The track the service is on gets STREAMING, PLAYING or PAUSED from the live
                     // player; a stopped player leaves its record unchanged.
                     if (isServicePlaylist && isCurrentItem) {
                        AudioCacheService service;
                        CacheItem.CacheState playingStatus;
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              service = this.activity.audioCacheService;
                              playingStatus = CacheItem.CacheState.STREAMING;
                           } else {
                              service = this.activity.audioCacheService;
                              playingStatus = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           service = this.activity.audioCacheService;
                           playingStatus = CacheItem.CacheState.PAUSED;
                        }

                        service.setItemStatus(file, playingStatus);
                        changed = true;
                     }
                  }
               }
            } else {
               // With no playback service, only the download flags are checked and playing states
               // are left as they are.
               int count = this.activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem trackItem = this.activity.playlist.getItem(i);
                  if (trackItem != null) {
                     String file = trackItem.uri;
                     if (this.activity.audioCacheService.contains(file)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(file);
                        if (cacheItem.predownloaded) {
                           if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.cachedFileName)) {
                              continue;
                           }

                           this.activity.audioCacheService.setItemFlag(file, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.cachedFileName)) {
                              this.activity.audioCacheService.setItemFlag(file, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService service = this.activity.audioCacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws the list only when something changed and the task was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if (!this.isCancelled() && changed && this.activity.trackList != null) {
            RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
