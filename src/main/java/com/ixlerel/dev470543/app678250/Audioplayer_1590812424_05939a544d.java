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
 * Acts as the click listener for the transport buttons and as the PlaylistAdapter's track-select
 * and track-menu listener, so row taps and long presses come back into playTrack and
 * populateTrackMenu.
 */
public class Audioplayer_1590812424_05939a544d extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Registers the three receivers in onStart and unregisters them in onStop, so broadcasts
     * arrive only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its background pass reads the activity's playlist and
     * services directly.
     */
    private CacheSyncTask cacheSyncTask;
    private static boolean ready = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Root view of the track info dialog, inflated each time onCreateDialog builds that dialog;
     * updateTrackInfoViews fills it and onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; saved across recreation and reset
     * to 0 whenever new info is shown.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    /**
     * Multi-line status and listener text built by showTrackInfo from a fetch result; empty when
     * the fetch gave nothing.
     */
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown and cleared by
     * showTrackInfo, and saved as a parcelable so a recreated activity can start the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch task currently running for trackInfoItem; cancelled in onDestroy and when the progress
     * dialog is cancelled.
     */
    TaskBase trackInfoTask;
    /**
     * Uri of the last live stream whose page fetch returned nothing; isNewHtml compares against it
     * so the same uri isn't fetched again, and it survives recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * then controls the load request in onCreate, the save in onStop and the ad restart in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or adapter refresh plays track 0; each of those paths
     * clears it after use.
     */
    private boolean resumePending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu, or null when the menu hasn't been built or the item was
     * removed; startProgress and stopProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; on connection it may be replaced by the service's own instance
     * when both describe the same playlist, so index and state changes are shared.
     */
    private Playlist currentPlaylist;
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view isn't found and restored
     * into the title on recreation.
     */
    private String statusText;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheState cacheState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate fills it with the theme's accent color, whose color name becomes
     * the share text when no track text can be built.
     */
    int fallbackColor = -1;
    /**
     * Context menu group for the track info item; it shares the menu with the other group ids, so
     * each must be distinct.
     */
    private static final int CONTEXT_MENU_ITEM_GROUP_INFO = 6;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they live apart from
     * the menu group ids even where values match.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * The three sound groups are also used as permission request codes, so
     * onRequestPermissionsResult can tell from the code which system sound to set.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    private static final int SHARE_PLAYLIST = 4;
    private static final String LOG_TAG = "Audio";

    /**
     * Sound action and track index waiting on a permission dialog or the system settings screen;
     * -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Replaced in onStart with the player type stored in podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints for the controls; applyThemeColors in onCreate replaces both with colors from
     * the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindRequested guards against binding twice before the connection callback arrives;
     * onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showSharePlaylistAction = true;
    private boolean showShareOption = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingInstance;
    /**
     * Flipped on each blinker tick, so the current-time text alternates between shown and hidden
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it; used
     * to defer dialog work out of the current callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; consumed once by the
     * service connection or by refreshAdapter, whichever has both a playlist and a service first.
     */
    private int autoPlayIndex = -1;

    /**
     * On connection the service is taken from the LocalBinder, the bar is rebuilt, blinking
     * resumes for a paused track, and the two playlists are reconciled before any requested
     * playback starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() can yield null, which is why the steps below test audioService
            // before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // A paused track of this list resumes blinking, as if the Paused broadcast had just
            // arrived.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // When the service already holds a non-empty playlist describing the same list, its
            // instance is adopted so both sides share one current index; an empty service playlist
            // receives ours instead; a different non-empty list is left playing untouched.
            if (currentPlaylist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (currentPlaylist.isSameAs(serviceList)) {
                        currentPlaylist = serviceList;
                        audioService.startTrack = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startTrack = 0;
                    audioService.setAutoResume(false);
                }

                // Start playback if requested or previously playing
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    resumePending = false;
                } else {
                    if (resumePending) {
                        playTrack(0);
                        resumePending = false;
                    }
                }
            }

            // The indicators are redrawn now that the service can supply the modes and the
            // playlist may have been swapped.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at its working file and merges in the entries
     * saved under this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audioplayer_1590812424_05939a544d_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    /**
     * Toggles the current-time text on each tick while playback is paused; stopBlinking halts it
     * and leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reschedules itself one
     * second later only while the service is playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the text then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", album "A", artist "B", no year
     * gives "Song (A, B)"; artist "B" and year "1999" without album give "Song (B, 1999)"; a
     * shareable uri is appended after a space. Without a title only the uri is used, and a null
     * track gives an empty part.
     */
    private String buildNowPlaying(AudioItem track) {
        String artistAndOrAlbum = "";
        if (track != null) {
            final String title = track.title;
            if (title != null && title.length() > 0) {
                final String album = track.album;
                final String artist = track.artist;
                final String year = track.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Only the fields present go inside the parentheses; with none present the bare
                // title is used without parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    artistAndOrAlbum = artistAndOrAlbum + title + " (";
                    if (hasAlbum) {
                        artistAndOrAlbum = artistAndOrAlbum + album;
                        if (hasArtist) {
                            artistAndOrAlbum = artistAndOrAlbum + ", " + artist;
                        }
                        if (hasYear) {
                            artistAndOrAlbum = artistAndOrAlbum + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            artistAndOrAlbum = artistAndOrAlbum + artist;
                            if (hasYear) {
                                artistAndOrAlbum = artistAndOrAlbum + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                artistAndOrAlbum = artistAndOrAlbum + year;
                            }
                        }
                    }
                    artistAndOrAlbum = artistAndOrAlbum + ")";
                } else {
                    artistAndOrAlbum = title;
                }

                if (track.hasShareableUri()) {
                    if (artistAndOrAlbum.length() > 0) {
                        artistAndOrAlbum = artistAndOrAlbum + " ";
                    }
                    artistAndOrAlbum = artistAndOrAlbum + track.uri;
                }
            } else {
                final String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    artistAndOrAlbum = track.uri;
                }
            }
        }
        // The built part is always wrapped in the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, artistAndOrAlbum);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590812424_05939a544d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the log tag and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return LOG_TAG.toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as an adapter's "no position", are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Order matters: the controls stub is inflated before buttons are looked up, the list view
     * exists before any playlist reaches refreshAdapter, and saved state is read before deciding
     * whether to load, build or wait for the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590812424_05939a544d_activity_title);

        // The transport controls live in a ViewStub; when the stub is missing the buttons below
        // are looked up in the main layout, and each lookup tolerates null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // No id, so the inflated root keeps the id from its own layout instead of
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Becomes true when a track info fetch was in progress at save time, which keeps the
        // stored playlist from being reloaded as expired.
        boolean restoredInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize fallbackColor.
        if (fallbackColor == -1)
            fallbackColor = ColorUtils.getAccentColor(this);

        // Restore saved instance state
        if (savedInstanceState != null) {
            // Each key read here must match the key written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); // Default is false
            lastBadHtml = savedInstanceState.getString("LastBad7Html"); // Default is null
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoredInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically, if requested
        final Intent intent = getIntent();
        // The auto-play index is held until a service and a playlist are both available.
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A resume is never carried over from an earlier instance.
        resumePending = false;

        // If the playlist manager is already loading for this activity, a second request isn't
        // sent; the result arrives through PlaylistManagerReceiver.
        if (!Audioplayer_1590812424_05939a544d_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590812424_05939a544d_track_types, R.array.Audioplayer_1590812424_05939a544d_track_files);
            if (playlistExpandable) {
                final long maxAgeMilliSecs;
                final int HOURS_PER_DAY = 24;
                final int MINUTES_PER_HOUR = 60;
                final int SECONDS_PER_MINUTE = 60;
                final int MILLISECONDS_PER_SECOND = 1000;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a stored playlist older than one day
                // counts as stale when loaded.
                maxAgeMilliSecs = HOURS_PER_DAY * MINUTES_PER_HOUR * SECONDS_PER_MINUTE *
                        MILLISECONDS_PER_SECOND;
                needRefresh = true;
                // A playlist whose track info is being shown is never treated as expired.
                final long maxAge = showingTrackInfo || restoredInfo ? 0 : maxAgeMilliSecs;
                final Intent loadIntent = new Intent("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.action.LOAD", null, this,
                        Audioplayer_1590812424_05939a544d_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", "Audioplayer_1590812424_05939a544d_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // which PlaylistManagerReceiver turns into the list or an expansion.
                startService(loadIntent);
            } else {
                // A non-expandable playlist is built here from the four resource arrays, with a
                // fixed id, the saved shuffle and repeat modes and this class as owner, and shown
                // at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audioplayer_1590812424_05939a544d/playlist_2";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audioplayer_1590812424_05939a544d_track_files, R.array.Audioplayer_1590812424_05939a544d_track_titles,
                        R.array.Audioplayer_1590812424_05939a544d_track_descriptions, R.array.Audioplayer_1590812424_05939a544d_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // While loading, a fresh start works out expandability itself; a recreated activity
            // already restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590812424_05939a544d_track_types, R.array.Audioplayer_1590812424_05939a544d_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already under way shows the spinner, or arms it until the menu exists.
            if (Audioplayer_1590812424_05939a544d_PlaylistManager.isExpanding(this))
                startProgress();
        }

        // Set volume control to music stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
            lastRotation = disp.getRotation();

        // -1 asks applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and references dropped before the base class tears down, so a
        // late result has no service or item to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the two managed dialogs. The info dialog re-inflates infoView each time it is
     * created; both its OK button and cancel clear showingTrackInfo so a recreated activity won't
     * reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case GETTING_TRACK_INFO_DIALOG_ID:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog so the next request builds a fresh one; when no task is running nothing
                // is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /** Fills the open track info dialog from the info fields. */
    void updateTrackInfoViews() {
        // Runs only while the info dialog is showing and inflated; each section's heading, divider
        // and text are shown only when its field is non-empty.
        if (showingTrackInfo && infoView != null) {
            TextView tv;

            tv = (TextView) infoView.findViewById(R.id.title_text);
            // An empty or missing title falls back to the track_has_no_title string instead of
            // hiding the section.
            if (tv != null)
                tv.setText(infoTitle != null && infoTitle.length() > 0 ?
                        infoTitle : getString(R.string.track_has_no_title));

            final View ah = infoView.findViewById(R.id.artist_heading);
            final View al = infoView.findViewById(R.id.artist_line);
            tv = (TextView) infoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
                if (ah != null) ah.setVisibility(View.VISIBLE);
                if (al != null) al.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(infoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (ah != null) ah.setVisibility(View.GONE);
                if (al != null) al.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            final View bh = infoView.findViewById(R.id.album_heading);
            final View bl = infoView.findViewById(R.id.album_line);
            tv = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (bh != null) bh.setVisibility(View.VISIBLE);
                if (bl != null) bl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(infoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (bh != null) bh.setVisibility(View.GONE);
                if (bl != null) bl.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            final View yh = infoView.findViewById(R.id.year_heading);
            final View yl = infoView.findViewById(R.id.year_line);
            tv = (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (yh != null) yh.setVisibility(View.VISIBLE);
                if (yl != null) yl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(infoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (yh != null) yh.setVisibility(View.GONE);
                if (yl != null) yl.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            final View sh = infoView.findViewById(R.id.shoutcast_heading);
            final View sl = infoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (sh != null) sh.setVisibility(View.VISIBLE);
                if (sl != null) sl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(infoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (sh != null) sh.setVisibility(View.GONE);
                if (sl != null) sl.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            final View dh = infoView.findViewById(R.id.description_heading);
            final View dl = infoView.findViewById(R.id.description_line);
            tv = (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (dh != null) dh.setVisibility(View.VISIBLE);
                if (dl != null) dl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(infoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once could be lost against the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (dh != null) dh.setVisibility(View.GONE);
                if (dl != null) dl.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The progress dialog's prepare step is what starts the fetch. Every
     * `showDialog(GETTING_TRACK_INFO_DIALOG_ID)`, including a re-shown managed dialog after
     * recreation with a restored `trackInfoItem`, launches at most one task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                updateTrackInfoViews();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                // A final local copy is captured by the listeners, so they still see the item
                // after the field is cleared.
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    // Live stream?
                    if (trackInfoItem.type.isLiveStream()) {
                        // isNewHtml is false for a null uri or for the uri recorded in
                        // lastBadHtml, so a known empty stream shows its plain info without
                        // another fetch.
                        if (isNewHtml(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;
                            final TaskBase.TaskCompleteListener<FetchResult> listener
                                    = new TaskBase.TaskCompleteListener<FetchResult>() {
                                @Override
                                public void onTaskFinished(FetchResult result) {
                                    // A null or empty result records this uri as bad; any other
                                    // result clears the record.
                                    if (result != null && result != FetchResult.empty())
                                        lastBadHtml = null;
                                    else
                                        lastBadHtml = trackInfoItem.uri;
                                    showTrackInfo(trackInfoItem, result);
                                }
                            };
                            final HtmlFetchTask task = new HtmlFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackInfoItem.uri});
                        } else { // Don't fetch page info more than once for a known bad URL.
                            showTrackInfo(trackInfoItem, FetchResult.empty());
                        }
                        break;
                    } else {
                        this.trackInfoItem = trackInfoItem;
                        final TaskBase.TaskCompleteListener<FetchResult> listener
                                = new TaskBase.TaskCompleteListener<FetchResult>() {
                            @Override
                            public void onTaskFinished(FetchResult result) {
                                showTrackInfo(trackInfoItem, result);
                            }
                        };
                        // Asset tracks are read from the app's assets. Example: folder "music" and
                        // uri "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3"
                        // directly.
                        if (trackInfoItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                final String baseName = trackInfoItem.uri;
                                final String folder = currentPlaylist != null ?
                                        currentPlaylist.folder : "";
                                final String fileName = folder == null || "".equals(folder) ?
                                        baseName : folder + "/" + baseName;
                                final AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            showTrackInfo(trackInfoItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote, non-live tracks are fetched by uri on a background task.
                            final RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    // Without an item, as when a recreated activity re-shows the dialog with
                    // nothing saved, the progress dialog is removed on a later message.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the task and item at once, so a state save no longer restarts the fetch, then on the
     * handler removes the progress dialog, fills the info fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem track, final FetchResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    final String LS = System.getProperty("line.separator");
                    final String s_st;
                    final String s_cl;
                    final String s_pl;
                    final String s_ml;
                    final String s_bt;
                    String info = null;

                    if (result != null && result != FetchResult.empty()) {
                        // A fetched song title is placed under the track title after a blank line,
                        // e.g. "Station" + two line separators + "Song"; an empty song title
                        // leaves the track title alone.
                        infoTitle = result.getSongTitle().length() > 0 ?
                                track.title + LS + LS + result.getSongTitle() : track.title;
                        // A `status` of 0 reads as offline; any other value reads as online.
                        s_st = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        s_cl = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        s_pl = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        s_ml = getString(R.string.metadata_max_listeners, result.maxListeners);
                        s_bt = getString(R.string.metadata_bitrate, result.bitrate);
                        // Five lines joined with the system line separator: status, current and
                        // unique listeners, peak, maximum and bitrate.
                        info = s_st + LS + s_cl + LS + s_pl + LS + s_ml + LS + s_bt;
                    } else {
                        infoTitle = track.title;
                    }
                    infoShoutcast = info != null ? info : "";
                    // Artist, album and year are blanked, so updateTrackInfoViews hides those
                    // sections for a fetched result.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = track.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /** Empties the info fields, so nothing of an earlier track is shown. */
    void clearTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoShoutcast = "";
        infoDescription = "";
    }

    /** Called once the info fields hold a new track's text: like a fetched result, it opens scrolled to the top. */
    void updateTrackInfoText() {
        infoScrollY = 0;
    }

    /**
     * SEQUENTIAL gets the inactive tint, SHUFFLE the active one; any other value resets the icon
     * to the inactive tint and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton bt = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (bt != null) {
            final int color;
            switch (mode) {
                case SEQUENTIAL:
                    bt.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    bt.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    bt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            bt.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the displayed list, reshuffling it for SHUFFLE, and to the service's
     * list, which is reshuffled only when it doesn't already hold the same tracks, so the shared
     * instance adopted on connection isn't shuffled twice. The mode is then shown, saved by name
     * with a synchronous commit, and announced when text is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String str) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !serviceList.hasSameTracks(currentPlaylist) : true))
                serviceList.shuffle();
        }

        // Indicator update
        updateShuffleIndicator(mode);

        // Persistence
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_PLAYLIST_MODE_TAG_STRING, mode.name());
                ed.commit();
            }
        }

        if (str != null && str.length() > 0)
            showToast(str);
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS keeps the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            final int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so its next track change honours the mode; the displayed list,
     * indicator and preferences follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String str) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;

        // Indicator update
        updateRepeatIndicator(mode);

        // Persistence
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_REPEAT_MODE_TAG_STRING, mode.name());
                ed.commit();
            }
        }

        if (str != null && str.length() > 0)
            showToast(str);
    }

    /**
     * The pause button appears only when playing is reported and this list is the one the service
     * holds, so another list's playback shows the play button here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport clicks are sent to the service as start-service intents with its own action
     * strings; with no service bound, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list first so the play action plays from it,
                    // starting at the list's current index or 0 without a list.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startTrack = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return;
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return;
                        }
                    } else {
                        // When this list is the service's, previous and next go to the service;
                        // otherwise only the list's current index moves and the rows are redrawn,
                        // without starting playback.
                        if (id == R.id.prev) {
                            if (isCurrentPlaylistPlaying()) {
                                final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(previousIntent);
                                return;
                            } else {
                                if (currentPlaylist != null) {
                                    currentPlaylist.previous();
                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isCurrentPlaylistPlaying()) {
                                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(nextIntent);
                                    return;
                                } else {
                                    if (currentPlaylist != null) {
                                        currentPlaylist.next(Playlist.PlaylistAdvance.MANUAL);
                                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                // The shuffle button toggles SEQUENTIAL and SHUFFLE; any other
                                // stored mode is switched to SEQUENTIAL.
                                if (id == R.id.indicator_shuffle) {
                                    final Playlist.ShuffleMode mode = getShuffleMode();
                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        // Change to SHUFFLE.
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                        return;
                                    } else {
                                        // Change to SEQUENTIAL.
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                        return;
                                    }
                                } else {
                                    // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF,
                                    // showing a toast for each step.
                                    if (id == R.id.indicator_repeat) {
                                        switch (getRepeatMode()) {
                                            case OFF: // Change to SINGLE
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK: // Change to ALL
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                return;
                                            case ALL_TRACKS: // Change to OFF
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For every group, the item id is the playlist index of the long-pressed track, as added in
     * `populateTrackMenu`. The group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An ID of -1 means Cancel
        final int id = item.getItemId();
        // Menu items with id -1 go straight to the base class.
        if (id != -1) {
            final int contextMenuGroup = item.getGroupId();
            switch (contextMenuGroup) {
                case SET_RINGTONE:
                    if (showRingtoneAction) {
                        // Writing a system sound needs the write-settings grant first; without it
                        // the user is sent to the settings screen and the action is retried from
                        // onActivityResult.
                        if (canWriteSettings()) {
                            applySoundWithPermission(SET_RINGTONE, id);
                        } else {
                            requestWriteSettings(SET_RINGTONE, id);
                        }
                    }
                    break;
                case SET_NOTIFICATION_SOUND:
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(SET_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettings(SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case SET_ALARM_SOUND:
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(SET_ALARM_SOUND, id);
                        } else {
                            requestWriteSettings(SET_ALARM_SOUND, id);
                        }
                    }
                    break;
                // Shares the long-pressed track as plain text; when the built text is empty the
                // fallback color's name is used instead.
                case SHARE_PLAYLIST:
                    if (showSharePlaylistAction) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            final AudioItem selectedItem = currentPlaylist.getItem(id);
                            if (selectedItem != null) {
                                String text = buildNowPlaying(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getColorName(this, fallbackColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Remembers the track and shows the progress dialog, whose prepare step starts the
                // fetch.
                case CONTEXT_MENU_ITEM_GROUP_INFO:
                    if (currentPlaylist != null) {
                        final AudioItem selectedItem = currentPlaylist.getItem(id);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                // Downloads a remote, non-live track with autoplay: a pending play intent for this
                // index and playlist, carrying a pending playlist load intent, is handed over to
                // run once the file is ready.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(id);
                        final boolean canDownload = selectedItem != null
                                && selectedItem.isRemote()
                                && !selectedItem.type.isLiveStream();
                        if (canDownload) {
                            final int resumeListIndex = id;
                            final Playlist resumeList = currentPlaylist;
                            final String downloadFileUri = selectedItem.uri;
                            final String itemTitle = selectedItem.title;

                            // Each pending intent gets a fresh request code from IdGenerator, so a
                            // matching pending intent created earlier with the same code isn't
                            // handed back in its place.
                            final int playRequestCode = IdGenerator.next();
                            final Intent playIntent = new Intent("com.ixlerel.dev470543.app678250.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.TRACK_INDEX", resumeListIndex);
                            playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);
                            if (resumeList != null)
                                playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYLIST_ID", resumeList.id);
                            playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1590812424_05939a544d_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && itemTitle.isEmpty() == false)
                                playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.TITLE", itemTitle);

                            final Intent loadIntent
                                    = Audioplayer_1590812424_05939a544d_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1590812424_05939a544d_playlist.json");
                            final PendingIntent loadPlaylistIntent
                                    = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0);
                            playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                            final PendingIntent playPendingIntent
                                    = PendingIntent.getService(this, playRequestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                // The bound cache service is called directly; unbound, the same
                                // request is sent as a DOWNLOAD intent with the uri, the autoplay
                                // flag and the pending play intent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(downloadFileUri, false, true, playPendingIntent);
                                } else {
                                    final Intent dlIntent = new Intent(
                                            "com.ixlerel.dev470543.app678250.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    dlIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", downloadFileUri);
                                    dlIntent.putExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(dlIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Downloads a remote, non-live track into the cache without playing it, directly
                // or through a DOWNLOAD intent when the cache service isn't bound.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(id);
                        final boolean canDownload = selectedItem != null
                                && selectedItem.isRemote()
                                && !selectedItem.type.isLiveStream();
                        if (canDownload) {
                            if (cacheService == null) {
                                final Intent dlIntent = new Intent(
                                        "com.ixlerel.dev470543.app678250.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                dlIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", selectedItem.uri);
                                dlIntent.putExtra("com.ixlerel.dev470543.app678250.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            } else {
                                cacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it the item is
                // ignored.
                case 13:
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(id);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.uri);
                    }
                    break;

                // Deletes the track's cached file, directly or through a DELETE intent when the
                // cache service isn't bound.
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(id);
                        if (selectedItem != null) {
                            if (cacheService == null) {
                                final Intent deleteIntent = new Intent(
                                        "com.ixlerel.dev470543.app678250.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(selectedItem
                                        .uri);
                            }
                        }
                    }
                    break;

                // Both groups start playback of the long-pressed track.
                case 14:
                case 15:
                    playTrack(id);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the long-pressed row is the current track of the list the
                // service plays; other rows are ignored.
                case 16: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist());
                        playing = playing && currentPlaylist.isCurrentIndex(id);
                        if (playing) {
                            audioService.startTrack = 0;
                            audioService.setAutoResume(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;

                case 17: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist());
                        playing = playing && currentPlaylist.isCurrentIndex(id);
                        if (playing) {
                            audioService.startTrack = 0;
                            audioService.setAutoResume(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;

                // Rewinds the long-pressed track: the playing current track seeks to 0, and the
                // stored playback position in the cache goes to 0 when the cache service is bound;
                // the rows are redrawn only if something changed.
                case 18: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist());
                        playing = playing && currentPlaylist.isCurrentIndex(id);
                        if (playing) {
                            audioService.startTrack = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPlaybackPosition(currentPlaylist.getUri(id), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(currentPlaylist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group consumes the selection.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void populateTrackMenu(ContextMenu menu, int index) {
        // An invalid index or missing playlist leaves the menu empty; every item added uses the
        // index as its id for onContextItemSelected.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            final AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_ITEM_GROUP_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneAction) {
                // The ringtone item is offered only on devices with telephony, matching the check
                // in setSystemSound.
                if (isPhoneCapable()) {
                    menu.add(SET_RINGTONE, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationAction) {
                menu.add(SET_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(SET_ALARM_SOUND, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showSharePlaylistAction) {
                menu.add(SHARE_PLAYLIST, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon, or removed entirely when
        // sharing is disabled.
        if (showShareOption) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A progress request that arrived before the menu existed is started now that the refresh
        // item can hold the spinner.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Prefers the service's now-playing text, unless it is the no_track placeholder, plus
            // a shareable uri; without a service track it builds text from this list's current
            // item, and an empty result falls back to the color name.
            case R.id.share:
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }

                    final AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + track.uri;
                    }
                } else {
                    if (currentPlaylist != null) {
                        final int currentIndex = currentPlaylist.getCurrentIndex();
                        if (currentIndex != -1) {
                            final AudioItem track = currentPlaylist.getCurrentItem();
                            s = buildNowPlaying(track);
                        }
                    }
                }

                if (s.length() == 0) {
                    s = getString(R.string.listening_to, ColorUtils.getColorName(this, fallbackColor));
                }
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);
                handled = true;
                break;

            // The scroll position is saved before the list is replaced by the expanded one.
            case R.id.refresh:
                saveScrollPosition();

                startPlaylistExpand();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu item matching the saved shuffle mode; anything other than
                // SEQUENTIAL checks "on".
                final int checkItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem checkItem = shuffleMenu.findItem(checkItemId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // OFF is the default check in case the mode matches no case.
                int checkItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem checkItem = repeatMenu.findItem(checkItemId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row, player state and current track are written to preferences
        // before the activity may be stopped.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending, so onCreate knows to restart it and not
        // to treat the stored playlist as expired.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is captured only while it is shown; otherwise the key is
        // left out and onCreate reads 0.
        if (showingTrackInfo && infoView != null) {
            final View v = infoView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start, since preferences may have changed while
        // stopped.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the request flag keeps a
        // second start from binding again before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent startIntent = new Intent("com.ixlerel.dev470543.app678250.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop nulls them, so every
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.ixlerel.dev470543.app678250.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev470543.app678250.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev470543.app678250.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev470543.app678250.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev470543.app678250.broadcast.ERROR");
            audioServiceFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter setRingFilter = new IntentFilter(
                    "com.ixlerel.dev470543.app678250.SetRingtoneService.RINGTONE_SET");
            setRingFilter.addAction("com.ixlerel.dev470543.app678250.SetRingtoneService.ERROR");
            setRingFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The bar is rebuilt at once, even before the service connects, showing the placeholder
        // state until it does.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audioplayer_1590812424_05939a544d_PlaylistManager.isSaving(this))
                savePlaylistToStore();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next refreshPlayerUi or setTitleText looks them up
        // again.
        titleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int navBarColor, int textColor) {
        // -1 means the swatch has no color, so the controls keep their background; the foreground
        // tint is applied either way.
        if (navBarColor != -1) {
            this.toolbarColor = navBarColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the bar, but only while this list is the one the service
     * holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore unless we're the list that's playing
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.ixlerel.dev470543.app678250.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev470543.app678250.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no known state.
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On Stopped the seek bar is found again if needed and reset, and a real title
                    // is replaced with empty text while the no_track placeholder stays.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so each row can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.ixlerel.dev470543.app678250.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixlerel.dev470543.app678250.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }

            } else if ("com.ixlerel.dev470543.app678250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.ixlerel.dev470543.app678250.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; new text arriving while stopped,
                // with a real title already shown, is blanked.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);

            } else if ("com.ixlerel.dev470543.app678250.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev470543.app678250.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.ixlerel.dev470543.app678250.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev470543.app678250.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the displayed
     * one, a missing stored playlist triggers an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced, because isSameAs compares with
                // the old list: true when the service has no list or holds this one.
                final boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist loadedList = Audioplayer_1590812424_05939a544d_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    currentPlaylist = loadedList;

                    // The loaded list takes the saved modes, not the ones stored with it.
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to the store straight away.
                    savePlaylistToStore();

                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startTrack = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();

            } else if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist expandedList = Audioplayer_1590812424_05939a544d_PlaylistManager.getCurrentPlaylist();

                if (expandedList != null) {
                    currentPlaylist = expandedList;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The expanded list is handed to the service only when it had no list or was
                    // playing this one; expansion saves itself through the save-after-expanding
                    // extra.
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startTrack = 0;
                    }
                }
                stopProgress();
            } else if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stat = intent.getStringExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // valueOf throws when the status extra names no known status; only
                    // ERROR_EXPANDING is acted on.
                    final PlaylistStatus status
                            = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback state, and reports whether rows need redrawing; the activity field must be set
     * before execute, as doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1590812424_05939a544d activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.currentPlaylist;
            boolean doRedraw = false;

            if (playlist != null && activity.cacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean autoFetch = CacheSettings.isAutoFetchEnabled();
                if (activity.audioService != null) {
                    final boolean listsMatch = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // With a different list in the service, `AudioItem.empty()` is used so no track
                    // counts as the current one.
                    final AudioItem cachedItem = listsMatch ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int numItems = activity.currentPlaylist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled())
                            break;

                        final AudioItem songItem = activity.currentPlaylist.getItem(i);
                        if (songItem != null) {
                            final String fileName = songItem.uri;
                            final boolean isCurrentPlaying = songItem.isSameAs(cachedItem);

                            // Is file cached?
                            if (activity.cacheService.contains(fileName)) {
                                final CacheItem cacheItem
                                        = activity.cacheService.getCacheItem(fileName);

                                // A predownloaded entry keeps its flag only while caching is
                                // enabled and its cached file exists under the cache service's
                                // path.
                                if (cacheItem.predownloaded) {
                                    final boolean hasFile
                                            = cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.cachedFileName != null
                                            && cacheItem.cachedFileName.length() > 0
                                            && new File(activity.cacheService
                                            .getFilePath(
                                                    cacheItem.cachedFileName))
                                            .exists();

                                    if (!hasFile) {
                                        activity.cacheService.setItemFlag(
                                                fileName, false);
                                        doRedraw = true;
                                    }
                                } else {
                                    // Reset a downloaded item whose cached file is no longer usable.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean hasFile
                                                = cachingEnabled
                                                && activity.cacheService != null
                                                && cacheItem.cachedFileName != null
                                                && cacheItem.cachedFileName.length() > 0
                                                && new File(
                                                activity.cacheService
                                                        .getFilePath(cacheItem.cachedFileName))
                                                .exists();

                                        if (hasFile) {
                                            activity.cacheService.setItemFlag(fileName,
                                                    true);
                                        } else {
                                            activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                        }
                                        doRedraw = true;
                                    }
                                }

                                final CacheItem.CacheState cachedState = cacheItem.state;
                                // With auto-fetch on, queued entries for remote, non-live tracks
                                // start downloading.
                                if (autoFetch && cachedState == CacheItem.CacheState.QUEUED) {
                                    // No cache download for live streams.
                                    if (songItem.isRemote() && !songItem.type.isLiveStream()) {
                                        activity.cacheService.download(songItem.uri);
                                    }
                                } else if ((cachedState == CacheItem.CacheState.PLAYING
                                        || cachedState == CacheItem.CacheState.STREAMING)
                                        && (!listsMatch || !isCurrentPlaying)) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    doRedraw = true;
                                }
                            }

                            // Current item?
                            if (listsMatch && isCurrentPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    final CacheItem.CacheState cachedState
                                            = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(fileName, cachedState);
                                    doRedraw = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            fileName, CacheItem.CacheState.PAUSED);
                                    doRedraw = true;
                                }
                            }
                        }
                    }
                } else { // No audio service bound
                    final int numItems = activity.currentPlaylist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled())
                            break;

                        final AudioItem songItem = activity.currentPlaylist.getItem(i);
                        if (songItem != null) {
                            final String fileName = songItem.uri;

                            // Is file cached?
                            final boolean haveItem = activity.cacheService.contains(fileName);

                            if (haveItem) {
                                final CacheItem cacheItem
                                        = activity.cacheService.getCacheItem(fileName);

                                if (cacheItem.predownloaded) {
                                    final boolean hasFile
                                            = cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.cachedFileName != null
                                            && cacheItem.cachedFileName.length() > 0
                                            && new File(activity.cacheService
                                            .getFilePath(
                                                    cacheItem.cachedFileName))
                                            .exists();

                                    if (!hasFile) {
                                        activity.cacheService.setItemFlag(
                                                fileName, false);
                                        doRedraw = true;
                                    }
                                } else {
                                    // Reset a downloaded item whose cached file is no longer usable.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean hasFile
                                                = cachingEnabled
                                                && activity.cacheService != null
                                                && cacheItem.cachedFileName != null
                                                && cacheItem.cachedFileName.length() > 0
                                                && new File(
                                                activity.cacheService
                                                        .getFilePath(cacheItem.cachedFileName))
                                                .exists();

                                        if (hasFile) {
                                            activity.cacheService.setItemFlag(
                                                    fileName, true);
                                        } else {
                                            activity.cacheService.setItemStatus(
                                                    fileName, CacheItem.CacheState.NONE);
                                        }
                                        doRedraw = true;
                                    }
                                }

                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }

            return doRedraw;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the pass changed something and the task wasn't cancelled.
            Boolean doRedraw = (Boolean) result;
            if (!isCancelled() && doRedraw && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keeps the action pending, then checks the storage permission: if missing, either explains
     * first or requests it with the sound type as request code; if granted, sets the sound now and
     * clears the pending action.
     */
    private void applySoundWithPermission(final int type, final int pos) {
        pendingType = type;
        pendingPosition = pos;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String msg = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener; only the positive button requests the
                        // permission, any other clears the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1590812424_05939a544d.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(msg, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case SET_RINGTONE:
                    setSystemSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setSystemSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    setSystemSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type, and the track comes from pendingPosition; the
        // pending action is cleared afterwards whether the grant succeeded or not.
        switch (requestCode) {
            case SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Keeps the action pending and asks the user to open the system write-settings screen for this
     * package; declining or cancelling clears it.
     */
    private void requestWriteSettings(final int type, final int pos) {
        pendingType = type;
        pendingPosition = pos;
        final String msg = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener clickListener
                = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev470543.app678250"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(msg, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used when opening the write-settings screen. With the grant now
        // present the pending action is retried, which may still ask for storage permission;
        // otherwise it is dropped.
        if (requestCode == 50) {  // Android Settings Intent
            if (canWriteSettings()) {
                // Retry the pending sound change.
                if (pendingType != -1 && pendingPosition != -1) {
                    applySoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings grant is not checked at run time, so writing is
        // assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int foregroundColor) {
        // -1 takes the active color from the toolbar theme's icon color; if the theme can't be
        // resolved the previous active color stays.
        if (foregroundColor == -1) {
            final int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                final Context context = ThemeUtils.wrapContext
                        (this, resId);
                foregroundColor = ThemeUtils.getIconColor(context);
                activeColor = foregroundColor;
            }
        } else {
            activeColor = foregroundColor;
        }

        // The inactive color starts equal to the active one and is derived from it by the toolbar
        // theme when that resolves.
        inactiveColor = activeColor;
        final int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            final Context context = ThemeUtils.wrapContext
                    (this, resId);
            inactiveColor = ThemeUtils.getSecondaryIconColor(context, activeColor);
        }

        // Buttons and time texts take the active color, and both mode indicators the inactive one
        // until their update methods retint them.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        final TextView timer = (TextView) findViewById(R.id.time_current);
        if (timer != null) {
            timer.setTextColor(activeColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(final String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is kept even when no title view exists, so later checks and saved state see the
     * intended text.
     */
    private void setTitleText(final String msg) {
        statusText = msg;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track isn't a live stream and, for ringtones, the device has telephony; then hands the item,
     * folder and type to SetRingtoneService, which answers by broadcast.
     */
    private void setSystemSound(final int pos, final int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                final AudioItem item = currentPlaylist.isValidIndex(pos)
                        ? currentPlaylist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Device without telephony.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ixlerel.dev470543.app678250.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.ixlerel.dev470543.app678250.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        serviceIntent.putExtra("com.ixlerel.dev470543.app678250.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String noMediaMsg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, noMediaMsg, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneCapable() {
        final TelephonyManager tm
                = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as phone-capable; otherwise any phone type other than
        // NONE does.
        if (tm != null) {
            // Phone
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private String getSoundTypeName(final int type) {
        final int descriptionId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                descriptionId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                descriptionId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types are named; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(descriptionId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Seeds the manager with an empty playlist carrying this list's id, source, modes and owner,
     * then asks it to expand the resource arrays into it and save the result; the spinner runs
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1590812424_05939a544d_PlaylistManager.class);

        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audioplayer_1590812424_05939a544d/playlist_2";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Audioplayer_1590812424_05939a544d_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1590812424_05939a544d_track_files);
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590812424_05939a544d_track_titles);
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590812424_05939a544d_track_descriptions);
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590812424_05939a544d_track_types);
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", "Audioplayer_1590812424_05939a544d_playlist.json");
        intent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startProgress();
    }

    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without the refresh item the request is remembered and started by onCreateOptionsMenu.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void playTrack(final int index) {
        // The list's current index moves even when nothing can play, so the selection still shows.
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; playback is requested only when the adapter has a
        // row at this index and the service is bound.
        final AudioItem selItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startTrack = 0;
            audioService.setAutoResume(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev470543.app678250.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes refreshPlayerUi rewrite the title from the service.
            titleView = null;
            // Without a connection the play intent doubles as the bind intent, and the connection
            // callback rebuilds the bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlayerUi();
        }
    }

    /**
     * With this list in the service the bar is enabled and filled from the service: duration as
     * seek range, position, times, title when missing or the placeholder, and the one-second
     * updater while playing. Otherwise it is disabled and reset to the no_track placeholder.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    final int pos = audioService.getCurrentPosition();
                    final String timeString;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeString = TimeFormat.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only in this list's track; the time text
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Moves a new playlist instance into the service while keeping the playing track. When the
     * service holds a different object for the same list, its current index is reused if it still
     * points at the service's current item, else the item is searched in the new list by item and
     * then by uri. Example: the service item sits at index 5 of the new list, so 5 becomes
     * current.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.equals(currentPlaylist)) {
                    // A service playing some other playlist is left alone.
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    int newIndex = serviceList.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.same(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = playlist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOf(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(newIndex))
                        playlist.setCurrentIndex(newIndex);
                }
                // The new list takes over the service's playback state before being handed to the
                // service.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startTrack = 0;
        }
    }

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {

        // The same click listener serves both buttons; it tells them apart by the button code.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private boolean isNewHtml(final String uri) {
        // False for a null uri, so a track without a uri is never fetched as a stream page.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isCurrentPlaylistPlaying() {
        // Only asks whether the service holds this list, not whether it is actually playing; a
        // paused or stopped service still counts.
        return audioService != null && (currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Uses this activity's own preferences, separate from getPrefs; with no fully visible
            // row index 0 is saved.
            int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItemIndex == RecyclerView.NO_POSITION)
                topItemIndex = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREFS_SAVEDINDEX_TAG_STRING, topItemIndex);
                    if (currentPlaylist != null) {
                        ed.putString(PREFS_SAVEDSTATE_TAG_STRING, currentPlaylist.playerState.name());
                        ed.putInt(PREFS_SAVEDTRACK_TAG_STRING, currentPlaylist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the list scrolls to row 0.
            final int topItemIndex = prefs.getInt(PREFS_SAVEDINDEX_TAG_STRING, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItemIndex);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins, defaulting to OFF when nothing is stored; the playlist and
        // then the service are consulted only when no preferences object is returned.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.shuffleMode;
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored name matches no RepeatMode.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE_TAG_STRING,
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored name matches no ShuffleMode.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE_TAG_STRING,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created on first use and afterwards only given the new playlist, so the
        // list keeps its adapter across reloads.
        final boolean restoreNeeded = recyclerView.getAdapter() == null;
        if (restoreNeeded) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audioplayer_1590812424_05939a544d));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreScrollPosition();

        // Start playback if requested or previously playing
        if (currentPlaylist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on a different
            // list. Example: paused on this list, the request is dropped, and the index is cleared
            // either way.
            if (autoPlayIndex >= 0) {
                final boolean serviceOwns = currentPlaylist.isSameAs(audioService.getPlaylist());
                boolean needAction = audioService.isStopped()
                        || audioService.isPaused() && !serviceOwns;
                if (needAction) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending resume the method stops here, leaving resumePending as it is.
                if (!resumePending)
                    return;
                final boolean serviceOwns = currentPlaylist.isSameAs(audioService.getPlaylist());
                boolean needAction = audioService.isStopped()
                        || audioService.isPaused() && !serviceOwns;
                if (needAction) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    private void savePlaylistToStore() {
        final Intent saveIntent = new Intent("com.ixlerel.dev470543.app678250.Audioplayer_1590812424_05939a544d.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1590812424_05939a544d_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev470543.app678250.PlaylistManager.extra.FILENAME", "Audioplayer_1590812424_05939a544d_playlist.json");
        // The manager reads the playlist from its static holder, so it is set just before the save
        // request is started.
        Audioplayer_1590812424_05939a544d_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    private SharedPreferences getPrefs() {
        // Mode preferences use one fixed file name, unlike the activity-private preferences used
        // for scroll position.
        return this.getSharedPreferences(PREFS_TAG_STRING, Context.MODE_PRIVATE);
    }

    private static final String PREFS_TAG_STRING = "com.ixlerel.dev470543.app678250.AudioActivity";
    private static final String PREFS_PLAYLIST_MODE_TAG_STRING = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE_TAG_STRING = "REPEAT_MODE";
    private static final String PREFS_SAVEDSTATE_TAG_STRING = "playerState";
    private static final String PREFS_SAVEDINDEX_TAG_STRING = "listIndex";
    private static final String PREFS_SAVEDTRACK_TAG_STRING = "currentTrack";

    private void stopBlinking() {
        if (blinker != null) {
            // Only stops while the time view is known, and leaves the text visible so a pause
            // can't end with it hidden.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

}
