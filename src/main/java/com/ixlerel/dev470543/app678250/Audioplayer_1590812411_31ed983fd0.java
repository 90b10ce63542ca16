/*
 * Activity that shows an audio playlist, plays it through a bound AudioService and offers
 * per-track actions: set as sound, share, download and track info. The playlist is built from
 * resource arrays in onCreate or, when those are expandable, requested from PlaylistManager, whose
 * result returns as a local broadcast to PlaylistManagerReceiver. onStart binds the service and
 * registers receivers, onServiceConnected reconciles playlists and runs pending auto-play,
 * AudioServiceReceiver mirrors playback in the controls, and onStop saves, unbinds and
 * unregisters. Setting a sound passes through write-settings and storage permission steps that
 * carry the track in pendingRequestCode and pendingTrackIndex.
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

/**
 * The activity is its own click listener for the transport and mode buttons and its own callback
 * for the playlist adapter. A row tap arrives in onTrackSelected, and a long press arrives in
 * populateTrackMenu. The menu item that populateTrackMenu builds then comes back through
 * onContextItemSelected with the track index as its item id.
 */
public class Audioplayer_1590812411_31ed983fd0 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.TrackMenuListener  {

    private static boolean enabledByDefault = true;

    /**
     * One static checker is shared by every instance of this activity and is consulted only by
     * isParentReachable, which passes it the "material" key.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    // permissions
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    /**
     * These codes, together with the ringtone code above, serve two purposes. They are the request
     * codes for runtime permission requests, and they are also the values stored in
     * pendingRequestCode. setAsWithStoragePermission and onRequestPermissionsResult each map them
     * to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * Request code passed to startActivityForResult when the system write-settings screen is
     * opened. onActivityResult matches it and then decides whether to continue to the storage
     * permission step.
     */
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    // context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids select the action in onContextItemSelected, while the item id carries the track
     * index. populateTrackMenu adds only the track info, ringtone, notification, alarm and share
     * groups; onContextItemSelected also handles the play, pause, stop, download, cancel, delete
     * and finish groups.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAYLIST_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_AUDIO_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_AUDIO_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_PLAYLIST_FINISH = 18;
    private static final int CONTEXT_MENU_GROUP_DOWNLOADED_DELETE = 19;

    /**
     * Managed dialog ids. TRACK_INFO_GET_DIALOG is the progress dialog shown while metadata is
     * fetched, and onPrepareDialog starts the fetch for it. TRACK_INFO_DIALOG shows the result and
     * is filled from the trackInfo fields.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_GET_DIALOG = 3;

    /**
     * Set from the primary swatch colour in onToolbarSwatchReady and used as the background of the
     * music controls card.
     */
    private int toolbarColor;

    /**
     * Mirrors the text last passed to setTrackTitle and is saved across recreation. Code elsewhere
     * compares it with the no_track string to decide whether the title shows a real track, a
     * notice or nothing.
     */
    private String statusText;

    // Music Service
    private AudioService audioService;

    // get Intents from service
    private AudioServiceReceiver audioServiceReceiver;

    // Audio Cache Service
    private boolean cacheBound;
    /**
     * Filled by cacheServiceConnection. While it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    // set ringtone result receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // playlist received from the activity's PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained once in onCreate; all three receivers are registered and unregistered through it,
     * so they only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // used to check cache states of playlist items
    private Audioplayer_1590812411_31ed983fd0.CacheSyncTask cacheSyncTask;

    // view to host the TrackInfo dialog
    private View trackInfoView;

    // TrackInfo dialog fields
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. fillTrackInfo writes it, updateTrackInfoViews reads it,
     * and onSaveInstanceState and onCreate carry it across recreation so the dialog can be rebuilt
     * with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is non-null from the context menu choice until
     * loadTrackInfo or a cancel clears it. It is saved as "GettingTrackInfo", so a restored
     * activity refetches instead of losing the request.
     */
    AudioItem pendingInfoItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TaskBase trackInfoTask;
    /**
     * Address of the last live stream whose fetch finished with null metadata. isNewHtml compares
     * against it, so a repeated request for that stream skips the network and shows an empty
     * result. It is volatile because a task completion callback writes it.
     */
    volatile String lastFetchedHtml;

    /**
     * True when the resource track arrays need PlaylistManager to expand them. It decides between
     * a manager load and a local build in onCreate, whether onStop saves the list, and whether
     * onRestart notifies AdManager.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playback at track 0 once both playlist and service exist;
     * onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    // recycler view
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    // refresh toolbar menu item
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu replays the request once refreshMenuItem is found. needRefreshAction
     * decides whether that menu item is kept at all.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. It limits updateTrackInfoViews to a visible dialog
     * and, after recreation, keeps onCreate from accepting a stale saved playlist.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the recycler view. After reconciliation in onServiceConnected it may be
     * the very same object the service plays, so index changes made here also affect the service.
     */
    private Playlist playlist;

    private AudioCacheState cacheState;

    // views
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it with the theme accent colour, and the share
     * actions use its colour name as fallback text when no track text exists.
     */
    int defaultAccentColor = -1;

    /**
     * Carry a sound request across the permission dialog, the system settings screen and the
     * permission callback; -1 in either means no request is pending. Every path that ends or
     * abandons a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily and reused by showToast, which only replaces its text, so consecutive
     * messages do not create new Toast objects.
     */
    private Toast toast = null;

    // color to use when tinting icons
    private int primaryIconColor = -536870913;
    /**
     * Tint colours for icons and texts; applyThemeColors overwrites both from the theme or the
     * toolbar swatch. The secondary colour marks the inactive shuffle and repeat states.
     */
    private int secondaryIconColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds when either is set,
     * covering a bind still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Phase of the paused-time blink; each tick of timeBlinker applies it and then flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread. Task completion callbacks post their dialog
     * changes through it so removeDialog and showDialog run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayPending and is consumed by whichever of onServiceConnected and
     * refreshPlaylistView first sees both a playlist and a service.
     */
    private int pendingAutoPlayTrack = -1;

    // audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes. The UI refresh comes first, the
        // playlist reconciliation second, and the pending auto-play commands run only after the
        // service holds the right list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is obtained from the binder's serviceRef; later steps check
            // audioService for null, so a missing reference only skips them.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // isPlayingThisPlaylist is evaluated against the service's list as it stands before
            // the reconciliation below.
            refreshPlayerUi();

            // if paused, start time blink
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // get current (service) playlist
            if (playlist != null && audioService != null) {
                // With a non-empty service list that isSameAs ours, the service's object is
                // adopted so the current index and state are shared. With an empty or missing
                // service list, ours is pushed to the service. A different non-empty list is left
                // untouched.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // Clearing startTrack and auto-resume keeps the service from jumping to a
                        // stored start track or resuming on its own after the list handover.
                        audioService.startTrack = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // set service list to our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;
                    audioService.setAutoResume(false);
                }

                // process pending commands set by UI
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // UI init
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays, and onDestroy is where
            // it is dropped.
            serviceBound = false;
        }
    };

    // audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service reference comes from the binder the same way as the audio service.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it, so the order of these two calls matters.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1590812411_31ed983fd0_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cached state is dropped together with the connection so nothing reads it while
            // the cache service is gone.
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text according to timeBlinkVisible and then flips
     * the flag. Starting from false, the first tick hides the time and the second shows it again.
     * stopTimeBlink leaves the view visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Runnable to update seekbar progress
    private Runnable progressRunnable = new Runnable() {
        // Updates the seek bar and time text from the service position and reposts itself one
        // second later while the service reports playing, so the loop ends on its own when
        // playback stops.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service means there is no position, so the time
                    // text shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then artist, album and year in parentheses, then
     * the item address if it can be shared, all wrapped in the listening_to string. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String stationName = audioItem.title;
            if (stationName != null && stationName.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Missing and empty fields are treated alike, so only fields with text appear in
                // the parentheses.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three fields has text.
                // The first present field is written without a leading comma, and each later one
                // gets ", " before it.
                if (hasArtist || hasAlbum || hasYear) {
                    stationName += " (";
                    if (hasArtist) {
                        stationName += artist;
                        if (hasAlbum)
                            stationName += ", " + album;
                        if (hasYear)
                            stationName += ", " + year;
                    } else if (hasAlbum) {
                        stationName += album;
                        if (hasYear)
                            stationName += ", " + year;
                    } else if (hasYear) {
                        stationName += year;
                    }
                    stationName += ")";
                }
                title = stationName;
                // The address is appended after a space only when the item reports it as
                // shareable.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
            } else {
                // no title, fall back to the item's address
                stationName = audioItem.uri;
                // Without a title, the item address stands in. A null item or an empty address
                // leaves the inner text empty, but it is still wrapped in listening_to.
                if (stationName != null && stationName.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        // The inner text, possibly empty, is always formatted into the listening_to resource
        // before it is returned.
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Second step of setting a sound. The request is stored first; if storage write permission is
     * missing, it is requested, with an explanation dialog when Android asks for one, and
     * onRequestPermissionsResult finishes the job. With permission already granted, setAsSound
     * runs at once.
     */
    private void setAsWithStoragePermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only leads to a permission request when the user presses OK;
            // any other button or a cancel abandons the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequestMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequestMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The code is read back from pendingRequestCode, which
                                        // holds the value passed to this method.
                                        ActivityCompat.requestPermissions(Audioplayer_1590812411_31ed983fd0.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system prompt is shown directly; its outcome
                // arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // An unknown request code matches no case, so nothing is set, but the pending values
            // are still cleared below.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete at this point, so the pending values are reset to keep a
            // later permission callback from reusing them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completion path for every fetch task and for the cached empty result. The task references
     * are dropped, and then the progress dialog is swapped for the info dialog on the main thread.
     */
    void loadTrackInfo(final AudioItem track, final FetchResult result) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog destroys the managed progress dialog instead of hiding it, so
                    // the next fetch creates a fresh one. The info dialog shows with scroll
                    // position 0.
                    removeDialog(TRACK_INFO_GET_DIALOG);
                    fillTrackInfo(track, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and an optional metadata result. The title gets the
     * song title after a blank line, and a status block lists online state, listeners, peak,
     * maximum and bitrate. Without a result the block stays empty and updateTrackInfoViews hides
     * it.
     */
    private void fillTrackInfo(AudioItem track, FetchResult result) {
        String shoutcastInfo;
        // construct trackInfoTitle for the dialog
        if (result != null && result != FetchResult.empty()) {
            // The platform line separator joins the title parts and each status line.
            String lineFeed = System.getProperty("line.separator");
            String songTitle = result.getSongTitle();
            if (songTitle.length() > 0) {
                trackInfoTitle = track.title + lineFeed + lineFeed + songTitle;
            } else {
                trackInfoTitle = track.title;
            }
            // Any non-zero status is shown as online; zero is shown as offline.
            final int statusResId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastInfo = getString(statusResId) + lineFeed +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineFeed +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineFeed +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineFeed +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;

        // Artist, album and year are emptied on every fill, so their dialog sections stay hidden;
        // the description comes straight from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Empties the track info fields, so nothing of an earlier track is shown.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Called once the track info fields hold a new track's text: like a fetched result, it opens
     * scrolled to the top.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and any
     * other mode restore the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // update icon color state
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // A missing indicator view makes the whole method a no-op.
                case SHUFFLE:
                    ib.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, updates the icon, persists
     * the mode under "PLAYLIST_MODE" and shows the optional message as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The local list is reshuffled each time SHUFFLE is chosen, even if it was already
            // shuffled.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // re-shuffle unless it holds the same tracks as the viewed list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local list the service list is always shuffled. When both exist, it is
                // shuffled only if it holds different tracks; when it holds the same tracks it is
                // left alone.
                if (playlist != null ? !serviceList.hasSameTracks(playlist) : true)
                    serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // The mode is written with commit, so the following getShuffleMode call in onClick or
        // onPrepareOptionsMenu reads it back straight away.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty message, as passed from the options menu, suppresses the toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF and unknown modes use the plain repeat drawable with the secondary tint. ONE_TRACK
     * switches to the repeat-one drawable, and ALL_TRACKS restores the plain one; both get the
     * primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // update icon color state
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service, then the local list, then the icon, and finally to
     * preferences under "REPEAT_MODE". Unlike shuffle, the service list object itself is not
     * touched here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share okListener: its BUTTON_POSITIVE case proceeds, and its default case,
     * reached by the negative button, abandons the request. The cancel listener covers dismissal
     * by back press or an outside touch.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the service is playing this activity's own list; otherwise play is
     * shown. The button views are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks
     * whether the file at the path the service gives for that name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null address other than the last one recorded as giving no metadata. A null
     * address counts as not new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastFetchedHtml);
    }

    /**
     * First step of setting a sound when the app cannot write system settings. Pressing OK opens
     * the system screen for this package, and onActivityResult continues to the storage step. Any
     * other outcome clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        String permissionRequestMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequestMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI sends the settings screen straight to this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.ixlerel.dev470543.app678250"));
                                startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a list from PlaylistManager to the service. If the service plays a different list, the
     * service is left untouched. If it plays another copy of the same list, the current track is
     * carried over. In every other case the new list simply replaces the service's list.
     */
    private void setPlaylistFromManager(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // equals is compared against the field, which the receiver has already set to
                // newList. So the mapping runs only when the service holds another object than the
                // one arriving.
                if (!serviceList.equals(playlist)) {
                    // leave the service alone if it plays a different playlist
                    if (!serviceList.isSameAs(newList))
                        return;

                    // keep the current track selected in the new list
                    int currentTrack = serviceList.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by its address.
                    if (currentTrack == -1 || !AudioItem.same(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newList.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOf(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found, -1, fails isValidIndex, so the new list keeps its own
                    // current index.
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied onto the new list before the handover;
                // this is skipped when the service has no list at all.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startTrack = 0;
        }
    }

    /**
     * Shows a short message through the single reused toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies tint colours to the playback controls and texts. A colour of -1 asks for the icon
     * colour of the toolbar theme, and any other value is used as given. The secondary colour is
     * derived from the primary through the same theme.
     */
    private void applyThemeColors(int color) {
        // If the toolbar theme cannot be resolved, the primary colour keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context tempThemeCtx = ThemeUtils.wrapContext(this, themeId);
                primaryIconColor = ThemeUtils.getIconColor(tempThemeCtx);
            }
        } else
            primaryIconColor = color;

        // The secondary colour starts equal to the primary colour and changes only when the
        // toolbar theme resolves.
        secondaryIconColor = primaryIconColor;
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context tempThemeCtx = ThemeUtils.wrapContext(this, themeId);
            secondaryIconColor = ThemeUtils.getSecondaryIconColor(tempThemeCtx, primaryIconColor);
        }

        // Play, pause, prev, next and both time texts get the primary colour; the shuffle and
        // repeat indicators get the secondary colour, matching their inactive look.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        // theme color tinting

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryIconColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryIconColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryIconColor);
    }

    /**
     * Final step of setting a sound. It checks, in order, that external storage is mounted, that a
     * playlist exists, that the index is valid, that the item is not a live stream, and, for
     * ringtones, that the device has phone service. Each failure shows its own toast.
     */
    private void setAsSound(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (audioItem != null) {
                    // Live streams cannot become a sound; the toast names the requested type
                    // through soundTypeLabel.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work with the item, the playlist folder and the
                    // type; its outcome comes back as a local broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev470543.app678250.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev470543.app678250.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev470543.app678250.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total-time view lazily and caches it; the text is dropped when the layout lacks
     * the view.
     */
    private void setTotalTimeText(String newTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * Starts playback of one track: marks it current in the local list, hands the list to the
     * service and sends the play action with the track index. If the service is not bound yet, the
     * same intent also binds it, and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int track) {
        if (playlist != null) playlist.setCurrentIndex(track);

        // The adapter confirms that the index maps to an item. Without an adapter, an item or a
        // service, only the local current index changes.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrack = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev470543.app678250.extra.TRACK_INDEX", track);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi treat the title as stale and
            // replace it with the service's now-playing text.
            trackTitleView = null;
            // The method returns right after binding because onServiceConnected calls
            // refreshPlayerUi once the service arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String buildAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException. In this class only setAsSound calls it, with the three supported
     * types.
     */
    private String soundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so the value survives
     * recreation and still takes part in the no_track comparisons.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /** Refresh or otherwise fetch external list of available audio items */
    private void startPlaylistExpand() {
        // Asks PlaylistManager to expand the resource track lists into a full playlist. The answer
        // arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation.
        Intent intent = new Intent("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1590812411_31ed983fd0_PlaylistManager.class);

        // init new list, shuffle/repeat state set to the current values
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The empty list carries the id, source, persisted modes and owner class so the expanded
        // result can be matched and keeps the user's shuffle and repeat choices.
        builder.id = "Audioplayer_1590812411_31ed983fd0/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist newPlaylist = builder.build();

        // The list is passed through the manager's static current playlist rather than the intent;
        // the intent carries only resource ids and the file name.
        Audioplayer_1590812411_31ed983fd0_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590812411_31ed983fd0_track_files);
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590812411_31ed983fd0_track_titles);
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590812411_31ed983fd0_track_descriptions);
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590812411_31ed983fd0_track_types);
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", "Audioplayer_1590812411_31ed983fd0_playlist.json");
        // Tells the manager to write the expanded list to the JSON file itself, which is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts after the request is sent; if the menu item does not exist yet, the
        // request is remembered in refreshAnimating.
        startRefreshAnimation();
    }

    // use this when you want to sync the list UI from scratch
    private void refreshPlaylistView() {
        // Creates the adapter on first use or gives the existing adapter the current list, scrolls
        // back to the saved position and then consumes pending auto-play commands.
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) { // new adapter
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audioplayer_1590812411_31ed983fd0);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            restoreListPosition();

            // The commands are consumed only when both a list and the service exist. In onCreate
            // the service is not yet bound, so they stay pending for onServiceConnected.
            if (playlist != null && audioService != null) {
                if (pendingAutoPlayTrack >= 0) {
                    boolean syncState = playlist.isSameAs(audioService.getPlaylist());
                    // Playback starts only if the service is stopped, or paused on another list. A
                    // track already playing or paused on this list is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !syncState)) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1; // consume the command
                } else if (autoPlayPending) {
                    boolean syncState = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !syncState)) {
                        playTrack(0);
                    }
                }
                // autoPlayPending is cleared on both paths, including the one where a specific
                // track was requested.
                autoPlayPending = false; // consume the command
            }
        }
    }

    /**
     * Mode preferences live in a named file shared under that name, unlike the list position,
     * which uses the activity's private preferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlerel.dev470543.app678250.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The persisted mode wins. The list, the service and finally OFF are consulted only if
     * loadRepeatMode returns null, which happens only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A missing key defaults to OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String enumName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(enumName);
        }
        return repeatMode;
    }

    /**
     * Same rules as loadRepeatMode: a missing key gives SEQUENTIAL, and an unknown name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String enumName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(enumName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first-visible index stored by saveListPosition; with no stored value it
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleIndex);
        }
    }

    /**
     * Records the first completely visible row, falling back to 0 when none is fully visible. It
     * also records the list's player state name and current index, and is called from onPause and
     * before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, a local list exists and the service's list isSameAs the
     * local one. Most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no runtime grant exists for system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having phone service; only an explicit PHONE_TYPE_NONE
     * hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the paused-time blink; the Blinker decides the tick interval.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED, so a read-only mount counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // animation to run when fetching PlaylistManager list
    private void startRefreshAnimation() {
        // Swaps the refresh item for a progress view. When the menu item does not exist yet,
        // refreshAnimating becomes true so onCreateOptionsMenu can replay the call; after a
        // successful swap it is false.
        boolean notReady = false;

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        else
            notReady = true;

        refreshAnimating = notReady;
    }

    /**
     * Restores the refresh item's normal icon and clears the replay flag, even if the menu was
     * never built.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        refreshAnimating = false;
    }

    /**
     * Syncs the player controls with the service. The seek bar is looked up fresh each time
     * because onStop drops it. The controls are enabled and filled only when the service plays
     * this list; otherwise everything is reset to the no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With no track loaded, the bar stays enabled at 0 and the texts keep their
                // earlier values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the title view was
                    // dropped, no text is set or the title reads no_track, so notices and error
                    // messages from broadcasts are not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // As in progressRunnable, a position of -1 is shown as 0 and "0:00"; a
                    // duration of -1 is shown as "0:00".
                    int currentTime = audioService.getCurrentPosition();
                    String formattedTime;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        formattedTime = TimeFormat.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);
                    int totalTime = audioService.getDuration();
                    formattedTime = "0:00";
                    if (totalTime != -1) {
                        formattedTime = TimeFormat.format(totalTime);
                    }
                    setTotalTimeText(formattedTime);
                    // The progress loop is started only while playing; a paused track keeps the
                    // position set above.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on every refresh. Only user drags seek, and only
                // while this list plays; the time text follows the drag while the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                // Play or pause visibility follows the service's playing flag, checked again
                // inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else { // reset UI to default state if we aren't controlling music or audioService isn't ready
                // Reset path: the bar is disabled, the times read "0:00", the title reads no_track
                // and the blink stops. The whole list is redrawn so per-row playing marks go away.
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Save PlaylistManager playlist to disk for long-term storage */
    private void savePlaylist() {
        // Writes the current list to the playlist JSON file through PlaylistManager. The list
        // travels through the manager's static current playlist, so it must be set before the
        // service starts.
        Intent intent = new Intent("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1590812411_31ed983fd0_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", "Audioplayer_1590812411_31ed983fd0_playlist.json");
        Audioplayer_1590812411_31ed983fd0_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both icons use the persisted modes, falling back to the list or the service only when
     * preferences are unavailable.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stopping needs the time view, so without it the blinker is left running; on stop, the time
     * is left visible whatever phase the blink was in.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * PlaylistAdapter.TrackSelectListener implementation
     */

    @Override
    public final void onTrackSelected(final int index) {
        // Negative indexes, such as a row without position, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * PlaylistAdapter.TrackMenuListener implementation
     */

    @Override
    public final void populateTrackMenu(ContextMenu menu, final int index) {
        // No menu is built for an invalid index or a missing list. The item id of each entry is
        // the track index, which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        // The info entry appears only for a real item; otherwise the header falls back to a
        // generic title.
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also requires phone service, matching the check setAsSound makes
        // before it starts.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590812411_31ed983fd0_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CAN_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Continues to the storage permission step only when both pending values were
                    // set; they are cleared only when writing was not granted.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // The superclass sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play and pause go to the service as intents. Prev and next go
     * to the service only while it plays this list and otherwise just move the local selection.
     * Shuffle toggles and repeat cycles through OFF, ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the list's current index, or track 0 when there is no list,
                    // with player type 0.
                    intent.putExtra("com.ixlerel.dev470543.app678250.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another list, or none, is playing, previous only moves the local index and
                // redraws the rows; nothing is sent to the service.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.PlaylistAdvance.MANUAL);
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, so it follows what the user last chose even
                // after the list was replaced.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each press moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
                // ALL_TRACKS back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track indexes; -1 is passed to the superclass. Known groups return true
        // after acting, and unknown groups go to the superclass too.
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sounds need two grants: the ability to write system settings, checked
                        // first, then storage write permission. Both paths store the request in
                        // the pending fields.
                        if (canWriteSettings())
                            setAsWithStoragePermission(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setAsWithStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(REQUEST_WRITE_STORAGE_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // The share action builds its text from the chosen item; if the text is
                        // empty, it uses the accent colour name wrapped in listening_to. A missing
                        // item or list shows a toast and sends nothing.
                        Intent intent = null;
                        String share;
                        String nowPlayingText;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    share = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultAccentColor));
                                } else {
                                    share = nowPlayingText;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch for it.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(TRACK_INFO_GET_DIALOG);
                        }
                    }
                    break;

                // Both play groups start the chosen track through playTrack.
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAYLIST_PLAY:
                    playTrack(itemId);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_AUDIO_PAUSE:
                case CONTEXT_MENU_GROUP_AUDIO_STOP:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; otherwise they are ignored.
                    if (audioService != null && playlist != null) {
                        // only act on the track the service is playing
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            // clear any pending start track command
                            audioService.startTrack = 0;

                            // Auto-resume is turned off before sending the intent so a pause or
                            // stop is not undone by the service resuming by itself.
                            audioService.setAutoResume(false);

                            Intent intent;
                            if (groupId == CONTEXT_MENU_GROUP_AUDIO_PAUSE)
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            else
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling requires the bound cache service; there is no intent fallback for it.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Downloads a remote, non-live track and plays it when done. The play command is
                // wrapped in a PendingIntent that the cache service fires after the download,
                // together with a second PendingIntent that reloads the playlist file if the
                // process has died.
                case CONTEXT_MENU_GROUP_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            Intent intent;

                            PendingIntent startPlaylist;
                            PendingIntent startAudioService;

                            // create audioService intent
                            int requestId = IdGenerator.next();
                            // The playlist id and the manager's action prefix let the service find
                            // this list again when it fires the intent.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            intent = new Intent("com.ixlerel.dev470543.app678250.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlerel.dev470543.app678250.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                                intent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590812411_31ed983fd0_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.ixlerel.dev470543.app678250.extra.TITLE", title);

                            // add pending intent to load the playlist if the process is dead
                            Intent loadPlaylist = Audioplayer_1590812411_31ed983fd0_PlaylistManager.createLoadIntent(this, "Audioplayer_1590812411_31ed983fd0_playlist.json");

                            // Each PendingIntent gets its own IdGenerator request code so the
                            // system keeps them as separate intents instead of merging them.
                            startPlaylist = PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0);
                            intent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYLIST_LOAD_INTENT", startPlaylist);

                            startAudioService = PendingIntent.getService(this, requestId, intent, 0);

                            // With the cache service bound, the download goes straight to it;
                            // otherwise a DOWNLOAD intent carries the address, the autoplay flag
                            // and the play PendingIntent.
                            if (startAudioService != null) {
                                if (audioCacheService != null)
                                    audioCacheService.downloadFile(audioItem.uri, false, true, startAudioService);
                                else {
                                    intent = new Intent("com.ixlerel.dev470543.app678250.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY_INTENT", startAudioService);
                                    startService(intent);
                                }
                                buildAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, limited to remote non-live tracks; it uses the
                // bound service when available and a DOWNLOAD intent otherwise.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.ixlerel.dev470543.app678250.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the item through the bound service, or through a
                // DELETE intent when unbound.
                case CONTEXT_MENU_GROUP_DOWNLOADED_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.ixlerel.dev470543.app678250.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Marks a track as finished by resetting its stored playback position to 0. If it
                // is the current track of the playing list, the player also seeks to 0. Rows are
                // redrawn only when something was reset.
                case CONTEXT_MENU_GROUP_PLAYLIST_FINISH:
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                            // clear any pending start track command
                            audioService.startTrack = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            refreshList = true;
                        } else {
                            // For a track that is not playing, only the cache service can reset
                            // the position, so nothing changes while it is unbound.
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590812411_31ed983fd0_activity_title);

        // setup music controls
        {
            // The controls are inflated from a ViewStub; if inflation returns nothing, the stub is
            // hidden and every control lookup below finds nothing.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }
            {
                ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
                if (imageButton != null)
                    imageButton.setOnClickListener(this);
                imageButton = (ImageButton) findViewById(R.id.next);
                if (imageButton != null)
                    imageButton.setOnClickListener(this);
            }
            {
                ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
                if (imageButton != null)
                    imageButton.setOnClickListener(this);
                imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
                if (imageButton != null)
                    imageButton.setOnClickListener(this);
            }
        }

        // recycler view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code calls playlistView.getAdapter()
        // without a null check.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only once per instance, since the field starts at -1.
        if (defaultAccentColor == -1)
            defaultAccentColor = ColorUtils.getAccentColor(this);

        // restore the track info dialog state
        boolean keepPlaylist = false;
        // keepPlaylist is true when the track info dialog was showing or a fetch was still
        // pending. It sets the max age to 0, which accepts any age.
        if (savedInstanceState != null) {
            // Restores the dialog and title state saved by onSaveInstanceState. A saved pending
            // item marks the request for a refetch when the progress dialog is prepared again.
            keepPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = keepPlaylist;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                keepPlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restored refresh flags let onCreateOptionsMenu keep or remove the refresh item and
            // restart its spinner.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get track index if activity was started from a playing notification
        Intent intent = getIntent();
        if (intent != null) {
            // A notification that launched this activity can name a track to start once the
            // service is bound.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh creation never carries a first-track auto-play request; only the intent's track
        // index can start playback.
        autoPlayPending = false;
        // A load the manager has under way means no load is started. The refresh flags
        // are recomputed only on a fresh start, and restored ones are kept otherwise.
        if (!Audioplayer_1590812411_31ed983fd0_PlaylistManager.isLoading(this)) {
            // Expandable lists are loaded from the saved JSON file by PlaylistManager. The answer
            // comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1590812411_31ed983fd0_track_types,
                    R.array.Audioplayer_1590812411_31ed983fd0_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // load the saved playlist, accepting a day-old copy unless track info is being restored
                long maxAgeMillis = !showingTrackInfo && !keepPlaylist ? 86400000L : 0L;
                // With a max age of 86400000 ms, a saved file older than a day is presumably
                // refused so a fresh expand runs; 0 is sent when the saved list must be kept for
                // restored track info.
                intent = new Intent("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1590812411_31ed983fd0_PlaylistManager.class);
                intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", "Audioplayer_1590812411_31ed983fd0_playlist.json");
                intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);

            } else {
                // init local playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A plain list is built synchronously from the four resource arrays with the
                // persisted modes and shown at once.
                builder.id = "Audioplayer_1590812411_31ed983fd0/playlist_1";

                builder = builder
                        .fromResources(this, R.array.Audioplayer_1590812411_31ed983fd0_track_files,
                                R.array.Audioplayer_1590812411_31ed983fd0_track_titles,
                                R.array.Audioplayer_1590812411_31ed983fd0_track_descriptions,
                                R.array.Audioplayer_1590812411_31ed983fd0_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.ownerClass = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading, no new request is sent. On a fresh start the
            // refresh flags are derived from the resources, and a running expand restarts the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590812411_31ed983fd0_track_types,
                        R.array.Audioplayer_1590812411_31ed983fd0_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            {
                if (Audioplayer_1590812411_31ed983fd0_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout slot here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is recorded.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // The initial tint uses the toolbar theme colour; onToolbarSwatchReady applies the swatch
        // colour later.
        applyThemeColors(-1);
    }

    /** TrackInfo dialog handlers */

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Managed dialogs are created once per id until removeDialog is called; onPrepareDialog
        // runs before each show.
        Dialog dialog;

        switch(dialogId) {

            case TRACK_INFO_DIALOG: {

                // A new view is inflated for each creation and kept in trackInfoView so
                // updateTrackInfoViews and onSaveInstanceState can reach its widgets.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not restored after recreation.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
            } break;

            case TRACK_INFO_GET_DIALOG: {
                // Cancelling the progress dialog cancels the running fetch and drops the dialog,
                // so its callback result is no longer tied to an open request.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task, a cancel only dismisses the dialog and leaves
                        // pendingInfoItem as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(TRACK_INFO_GET_DIALOG);
                        }
                    }

                });
            } break;

            default: {

                dialog = super.onCreateDialog(dialogId);
            } break;

        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed when sharing from
        // the menu is off.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // refreshMenuItem is captured here because startRefreshAnimation needs it. A spinner
        // requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch still running, and drops the service reference here because
     * onServiceDisconnected does not; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Repeat entries act only when a list exists; the shuffle entries break
     * out to the superclass after applying.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // UI components menu
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // The list position is saved first so the rebuilt list view can scroll back to it
            // after the expand.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Menu repeat choices pass a null message, so no toast is shown.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            // Share text prefers the service's now-playing text and current item address. Without
            // a loaded track it uses the local current item, and with no text at all it uses the
            // accent colour name.
            case R.id.share: {
                String text = "";
                // The service's text is used only when it is non-empty and is not the no_track
                // string.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only used when the service has no track and a local current item exists.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultAccentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
            }
            // Unlike the repeat entries, shuffle is applied even with no local list, since
            // setShuffleMode also updates the service list and preferences.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The stop intent is sent only when the service exists, but the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // save selected playlist position
        saveListPosition();

        // The retain flag is cleared on each pause; onRetainCustomNonConfigurationInstance sets it
        // again.
        retainingInstance = false;
    }

    /**
     * Fills the open track info dialog from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Fills the dialog widgets from the trackInfo fields when the dialog is showing. Each
        // section's heading, divider and text are shown together when its field has text and
        // hidden together otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title is replaced by the track_has_no_title string.
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title = trackInfoTitle;
                titleText.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the dialog has been laid out and
                        // the text has its height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }

        }
    }

    /**
     * For the info dialog this only fills the widgets. For the progress dialog it picks a fetch:
     * an HTML status fetch for live streams, the asset reader for bundled files and a remote
     * lookup otherwise. Each path ends in loadTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId) {
            case TRACK_INFO_DIALOG: {
                updateTrackInfoViews();
            } break;

            case TRACK_INFO_GET_DIALOG: {
                // A null pending item means there is nothing to fetch, so the progress dialog is
                // removed through the handler.
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose last fetch returned no metadata is not fetched
                        // again; it goes straight to an empty result.
                        if (isNewHtml(audioItem.uri)) {
                            pendingInfoItem = audioItem;
                            // A null result records the stream address in lastFetchedHtml before
                            // the dialog is filled.
                            TaskBase.TaskCompleteListener<FetchResult> htmlListener = new TaskBase.TaskCompleteListener<FetchResult>() {
                                @Override
                                public void onTaskFinished(FetchResult metadata) {
                                    // remember a status page that gave no metadata
                                    if (metadata == null)
                                        lastFetchedHtml = audioItem.uri;
                                    loadTrackInfo(audioItem, metadata);
                                }
                            };
                            HtmlFetchTask htmlTask = new HtmlFetchTask(htmlListener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[] { audioItem.uri });
                            return;
                        }
                        loadTrackInfo(audioItem, FetchResult.empty());
                        return;
                    }
                    // Bundled files are read through an AssetFileDescriptor; every other item is
                    // looked up from its address by RemoteInfoTask.
                    pendingInfoItem = audioItem;
                    TaskBase.TaskCompleteListener<FetchResult> infoListener = new TaskBase.TaskCompleteListener<FetchResult>() {
                        @Override
                        public void onTaskFinished(FetchResult metadata) {
                            loadTrackInfo(audioItem, metadata);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder plus the file name. Example:
                            // folder "tracks" and file "a.mp3" give "tracks/a.mp3"; with a null or
                            // empty folder the path is just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the request is dropped, the progress
                            // dialog is removed and a toast shows the track title.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_INFO_GET_DIALOG);
                                        // unable to get track info
                                        Toast.makeText(Audioplayer_1590812411_31ed983fd0.this, audioItem.title, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask infoTask = new RemoteInfoTask(infoListener);
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[] { audioItem.uri });
                    return;
                }
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_GET_DIALOG);
                        }
                    });
                }
            } break;

        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleModeMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat starts at the off entry and switches only for ONE_TRACK or ALL_TRACKS.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {

        // A grant finishes the stored request with the track saved in pendingTrackIndex. A denial
        // or an empty result array does nothing more.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        // The pending request ends here whatever the outcome, including results that belong to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // AdManager is told of the restart only for expandable lists.
        if (playlistExpandable)
            AdManager.onActivityRestart();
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saved for onCreate: the fetch request, the failed stream address, the dialog texts and
        // scroll, the title and the refresh flags.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);

        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog; when no dialog is showing, the offset is
        // not saved and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // setup and start up
    @Override
    public void onStart() {
        // Binds the audio service, registers the three local receivers and refreshes the controls;
        // onStop undoes each step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already in flight; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev470543.app678250.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // init local broadcast for music service
        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and errors
            // all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app678250.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app678250.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app678250.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app678250.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app678250.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Each receiver is created and registered only if the field is null; onStop nulls it after
        // unregistering, so each start registers exactly once.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app678250.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev470543.app678250.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // setup playlistManagerReceiver to get the result from PlaylistManager
        if (playlistManagerReceiver == null) {
            // Covers every PlaylistManager result: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // preliminary update of the playerUI
        refreshPlayerUi();
    }

    // shut down
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist that the manager is not saving already is written out before the
        // activity goes to the background.
        if (playlistExpandable && !Audioplayer_1590812411_31ed983fd0_PlaylistManager.isSaving(this)) {
            // Saving happens before the receivers are removed; its result broadcast is not needed
            // here.
            savePlaylist();
        }

        // A running cache sync is cancelled so it does not touch the list after the activity
        // leaves the screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight, so no connection outlives the started
        // state.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // destroy local broadcast for music service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // destroy local broadcast for ringtone set service result
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // destroy local broadcast for PlaylistManager
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // views
        trackTitleView = null;
        // The cached views are dropped so the next refresh or title update looks them up again in
        // the current layout.
        seekBar = null;

        // The spinner is stopped here; a restored refresh flag or the manager's isExpanding state
        // restarts it later.
        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the controls' background unchanged; the trim colour is always
     * passed on to applyThemeColors, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int trimSwatchColor) {
        // change the color of the card behind the media controls
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout backing = (LinearLayout) findViewById(R.id.music_controls);
            if (backing != null) {
                backing.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(trimSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for the superclass to inflate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * local broadcast receiver for ringtone results
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev470543.app678250.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev470543.app678250.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // local broadcast receiver for playlist loader and downloader
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded list replaces the local one while keeping the persisted modes. It is handed
            // to the service, the rows, icons and controls are refreshed, and the list is saved
            // again.
            if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // is the service playing the list shown here?
                final boolean playlistSyncState = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;

                // preserve repeat and shuffle mode as we will overwrite with the new list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the list is replaced, so they come from preferences or
                // the old list and not from the loaded file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audioplayer_1590812411_31ed983fd0_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setPlaylistFromManager runs before the view refresh so the list's current
                    // index already follows the service's track when the rows are drawn.
                    setPlaylistFromManager(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    savePlaylist();

                    // playlistSyncState was computed against the old list before replacement. If
                    // the service had no list or the same one, it now gets the loaded object.
                    if (playlistSyncState) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }

                    refreshPlayerUi();

                    // A paused track on this list gets its blinking time back after the refresh
                    // reset it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) { // resumes time blink if paused
                        startTimeBlink();
                    }
                }

            } else if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or one too old, so the list is expanded from the resource arrays
                // instead.
                startPlaylistExpand();
            } else if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, but without saving, because the manager saves the
                // expanded list itself.
                final boolean playlistSyncState = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;

                // preserve repeat and shuffle mode as we will overwrite with the new list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audioplayer_1590812411_31ed983fd0_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (playlistSyncState) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                }

                // The spinner stops even when no expanded list was returned.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812411_31ed983fd0.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must be a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // cache service event receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // service event receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies service broadcasts to the controls. Every broadcast is ignored unless the
         * service plays this activity's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // skip UI update if we're not ready for it
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlerel.dev470543.app678250.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the new title and the pause button and resets the time, so
                    // the view does not show the previous track's position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and time and shows play; a title showing real text is
                    // cleared, while the no_track text is kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // does the title contain notice text?
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole player UI, which restarts the one-second
                    // progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                {
                    // Every state change redraws all rows so their playing marks follow the new
                    // state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev470543.app678250.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move the bar and time only when the seek bar is cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev470543.app678250.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("com.ixlerel.dev470543.app678250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A text that arrives while stopped and while a
                // real title is showing clears the title instead of showing it.
                String title = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // if stopped and showing stop text, clear
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);

            } else if ("com.ixlerel.dev470543.app678250.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.ixlerel.dev470543.app678250.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles the cache service's per-track states with the files on disk and with current
     * playback in the background. It returns whether any state changed, and onPostExecute redraws
     * the rows in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose list and services the task reads; it is dereferenced without a null
         * check, so it must be set before execute.
         */
        Audioplayer_1590812411_31ed983fd0 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateUI = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {

                // Caching enabled decides whether downloaded files are kept as permanent;
                // auto-fetch decides whether queued items start downloading.
                boolean keepCacheAfterSession = CacheSettings.isCachingEnabled();
                boolean autoCache = CacheSettings.isAutoFetchEnabled();

                if (activity.audioService != null) {
                    // playingItem is AudioItem.empty() when the service plays another list, so no
                    // track of this list counts as active.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    AudioItem audioItem;
                    CacheItem.CacheState state;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;
                    // The loop checks isCancelled on each step, so onStop's cancel ends the walk
                    // between tracks.
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String guid = audioItem.uri;
                            boolean trackActive = audioItem.isSameAs(playingItem);

                            // reset persisted caching and queued states
                            if (activity.audioCacheService.contains(guid)) {

                                cacheItem = activity.audioCacheService.getCacheItem(guid);
                                // A permanent copy loses its flag when caching is off or its file
                                // is gone. A DOWNLOADED item without the flag becomes permanent if
                                // caching is on and the file exists, and otherwise drops back to
                                // NONE.
                                if (cacheItem.predownloaded) {
                                    if (!keepCacheAfterSession || !activity.isCachedFileAvailable(cacheItem.cachedFileName)) {
                                        activity.audioCacheService.setItemFlag(guid, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded state without being permanent? reset
                                    if (keepCacheAfterSession && activity.isCachedFileAvailable(cacheItem.cachedFileName))
                                        activity.audioCacheService.setItemFlag(guid, true);
                                    else
                                        activity.audioCacheService.setItemStatus(guid, CacheItem.CacheState.NONE);
                                    updateUI = true;
                                }

                                cacheState = cacheItem.state;

                                // With auto-fetch on, a queued remote non-live track is handed to
                                // the download queue again.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track the service no
                                    // longer plays is changed to STOPPED.
                                    if (!playing || !trackActive) {
                                        // playlist is no longer playing this track
                                        activity.audioCacheService.setItemStatus(guid, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }

                            // update active playing
                            if (playing && trackActive) {
                                // The active track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; any other service state leaves its cache
                                // state as it is.
                                state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.audioCacheService.setItemStatus(guid, state);
                                    updateUI = true;
                                }
                            }
                        }
                    }

                } else {
                    // cache service bound but audio service not available
                    int count = activity.playlist.size();
                    AudioItem audioItem;
                    CacheItem cacheItem;
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String guid = audioItem.uri;

                            // reset persisted caching and queued states
                            if (activity.audioCacheService.contains(guid)) {
                                cacheItem = activity.audioCacheService.getCacheItem(guid);
                                if (cacheItem.predownloaded) {
                                    if (!keepCacheAfterSession || !activity.isCachedFileAvailable(cacheItem.cachedFileName)) {
                                        activity.audioCacheService.setItemFlag(guid, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded state without being permanent? reset
                                    if (keepCacheAfterSession && activity.isCachedFileAvailable(cacheItem.cachedFileName))
                                        activity.audioCacheService.setItemFlag(guid, true);
                                    else
                                        activity.audioCacheService.setItemStatus(guid, CacheItem.CacheState.NONE);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is returned as a Boolean so onPostExecute can unbox it.
            return updateUI;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUI = (Boolean) result;
            // A task cancelled after finishing does not redraw, and neither does one whose
            // activity no longer has a list view.
            if (!isCancelled() && updateUI && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
