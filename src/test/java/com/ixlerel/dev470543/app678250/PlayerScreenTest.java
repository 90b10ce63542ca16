/*
 * Each test runs once per screen listed in screens(), with the rows, live-stream flag and playlist
 * path that screen should have. Before each test the local HTTP server starts, the screen is set
 * up and AppHost runs. The helpers then click views, menu items and context menu entries, calling
 * host.run() after each before anything is asserted. After each test the screen is torn down fully
 * and the server stopped. The ManagedDialogs shadow makes dialogs shown by id follow Activity's
 * real code, which the track info test needs across a rotation.
 */
package com.ixlerel.dev470543.app678250;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.util.List;

/** What a player screen does, each part through the screen as the app runs it (AppHost). */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = PlayerScreenTest.ManagedDialogs.class)
public class PlayerScreenTest {

    /**
     * Robolectric's ShadowActivity keeps managed dialogs its own way: it prepares a dialog only
     * when it creates it, removeDialog leaves it showing and nothing survives a turn. This lets
     * Activity's own code run, as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Reflector view that calls Activity's own methods directly, skipping this shadow, so the
         * overrides below do not call themselves.
         */
        @ForType(Activity.class)
        interface Dialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Runs Activity's real showDialog, which creates the dialog on first use and prepares
            // it on every show.
            return reflector(Dialogs.class, realActivity).showDialog(id, args);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            // Runs Activity's real removeDialog, which dismisses the dialog if it is showing and
            // forgets it.
            reflector(Dialogs.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Each screen with its rows once its list is in (an asset first, a remote file second, a live
     * stream last where it has one), whether it has the live stream, and the playlist file its list
     * expands from (null: its list is built from its arrays, so it has nothing to refresh).
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry is passed to the constructor in this order: screen class, expected row
        // titles, whether the last row is a live stream, and the server path of its playlist file
        // or null.
        return List.<Object[]>of(
                new Object[] {Audioplayer_1590812411_31ed983fd0.class, List.of("Tone A", "Remote A", "Station one", "Live stream"), true, "/live.m3u"},
                new Object[] {Audioplayer_1590812424_05939a544d.class, List.of("Tone B", "Remote B", "Live"), true, null},
                new Object[] {Audioplayer_1590812441_f297f2a603.class, List.of("Tone B", "Remote one"), false, "/remote.m3u"});
    }

    private final Class<? extends Activity> screen;
    private final List<String> rows;
    /**
     * When false, tests skip their live-row parts.
     */
    private final boolean liveLast;
    /**
     * Null means the refresh menu item must not exist.
     */
    private final String playlistFile;
    private HttpServer server;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlayerScreenTest(Class<? extends Activity> screen, List<String> rows, boolean liveLast, String playlistFile) {
        this.screen = screen;
        this.rows = rows;
        this.liveLast = liveLast;
        this.playlistFile = playlistFile;
    }

    @Before
    public void open() throws Exception {
        // Started before the screen so the playlist file can be fetched during setup; the fixed
        // port means the previous test's server must already be stopped.
        server = LocalServer.start();
        host = new AppHost();
        // setup() takes the screen through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.run();
    }

    /** LocalBroadcastManager outlives a test: a screen left open would answer the next test's broadcasts. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        server.stop(0);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private View row(int index) {
        // Works only for rows the RecyclerView has laid out; with no view holder this throws.
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private AudioItem item(int index) {
        // The row's AudioItem, whose uri the share and metadata checks use.
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(index);
    }

    private void click(View view) throws Exception {
        view.performClick();
        host.run();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) view(R.id.action_bar)).getMenu().findItem(id);
    }

    private void menu(int id) throws Exception {
        ((Toolbar) view(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
        host.run();
    }

    /** Long-presses a row and picks the entry of its context menu with that title. */
    private void rowMenu(int index, int title) throws Exception {
        row(index).performLongClick();
        // The context menu is a platform AlertDialog, not the support one ok() clicks, and its
        // entries are matched by their text.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Every entry whose text matches is clicked; if none matches, only host.run() follows.
            if (entries.getItemAtPosition(i).toString().equals(activity.getString(title)))
                entries.performItemClick(null, i, i);
        }
        host.run();
    }

    private void ok() throws Exception {
        // Presses the positive button of the latest dialog, which must be a support AlertDialog.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensIdleThenRowsAndButtonsDriveThePlayer() throws Exception {
        // The list is in right after open, one adapter item per expected row in the same order.
        assertEquals(rows.size(), ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < rows.size(); i++)
            assertEquals(rows.get(i), ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && !view(R.id.seekbar).isEnabled());
        assertEquals("0:00", text(R.id.time_total));

        // The AudioService the screen is bound to, taken from the host, so the player's state can
        // be checked alongside the screen.
        AudioService service = host.service(AudioService.class);
        click(row(0));
        assertTrue(service.isPlaying());
        assertEquals(rows.get(0), text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play) && view(R.id.seekbar).isEnabled());
        assertEquals("1:00", text(R.id.time_total));
        // Only the playing row is activated and shows a state icon.
        assertTrue(row(0).isActivated() && !row(1).isActivated());
        assertNotNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());

        click(view(R.id.pause));
        assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // Paused, the current time hides but keeps its space in the layout.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(view(R.id.play));
        assertTrue(service.isPlaying() && shown(R.id.pause) && shown(R.id.time_current));
        click(view(R.id.next));
        assertEquals(rows.get(1), text(R.id.track_title));
        assertTrue(row(1).isActivated() && !row(0).isActivated());
        click(view(R.id.prev));
        assertEquals(rows.get(0), text(R.id.track_title));

        // A step of the seek bar by key, as a drag would, seeks the track.
        view(R.id.seekbar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.run();
        // Whole seconds only: a position of 3500 ms divides to 3, so the step may land anywhere
        // from 3000 to 3999 ms.
        assertEquals(3, service.getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped() && shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuTintTheirIconsAndAreKept() throws Exception {
        // The file where the screen keeps its modes, read directly so the stored enum names can be
        // checked.
        SharedPreferences modes = activity.getSharedPreferences("com.ixlerel.dev470543.app678250.AudioActivity", 0);
        AudioService service = host.service(AudioService.class);
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        // The active colour is the play button's.
        Object on = ((ImageView) view(R.id.play)).getColorFilter();
        // Shuffle starts off, so its icon lacks the active filter.
        assertNotEquals(on, shuffle.getColorFilter());

        // Each click toggles shuffle, shows a toast, saves the mode under PLAYLIST_MODE and passes
        // it to the service.
        click(shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(on, shuffle.getColorFilter());
        click(shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertNotEquals(on, shuffle.getColorFilter());
        // Shuffle is off here, so this item must turn it on and tint the icon again.
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(on, shuffle.getColorFilter());

        // Clicks cycle repeat from off through one track and all tracks back to off, each step
        // with its own toast and icon.
        click(repeat);
        assertEquals("Repeating the current song", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());
        click(repeat);
        assertEquals("Repeating all songs", toast());
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(repeat);
        assertEquals("Repeat is off", toast());
        assertNotEquals(on, repeat.getColorFilter());
        // The menu sets one-track repeat without a toast, so the latest toast is still the one
        // from the last click.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeat is off", toast());

        // The screen opened again shows the stored modes, on its icons and in its menu.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.run();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(on, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        // The checked menu items follow the restored modes, and repeat off is no longer checked.
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked() && menuItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menuItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void menuSharesRefreshesAndGoesToTheCurrentTrack() throws Exception {
        menu(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to #"));
        // Once row 1 plays, the share text is its title and the item's uri after "Listening to".
        click(row(1));
        menu(R.id.share);
        assertEquals("Listening to " + rows.get(1) + " " + item(1).uri,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The refresh item shows its progress until the manager answers, with a list or an error.
        MenuItem refresh = menuItem(R.id.refresh);
        // Screens built from their arrays have no refresh item at all.
        if (playlistFile == null) {
            assertNull(refresh);
        } else {
            ((Toolbar) view(R.id.action_bar)).getMenu().performIdentifierAction(R.id.refresh, 0);
            // Tapped without host.run(), so the progress view shows while the load is pending;
            // running the host lets the manager answer and the view goes.
            assertNotNull(refresh.getActionView());
            host.run();
            assertNull(refresh.getActionView());
            assertEquals(rows.size(), ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
            // With the path gone the server answers 404 for the file, so this refresh ends in an
            // error, and the progress view must still be cleared.
            server.removeContext(playlistFile);
            ((Toolbar) view(R.id.action_bar)).getMenu().performIdentifierAction(R.id.refresh, 0);
            assertNotNull(refresh.getActionView());
            host.run();
            assertNull(refresh.getActionView());
        }

        menu(R.id.goto_current_track);
        assertEquals("No current track", toast());
    }

    /** The screen's track info dialog once the fetch is done: its title and stream texts, "" for a hidden one. */
    private List<String> trackInfo() throws Exception {
        // Polls every 10 ms for up to 10 s, since the fetch runs in the background; each pass runs
        // the host before looking at the latest dialog.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            host.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog of the current activity with a title text counts, which skips
            // the progress dialog and dialogs left by the screen before a turn.
            if (dialog.isShowing() && dialog.getOwnerActivity() == activity && dialog.findViewById(R.id.title_text) != null) {
                TextView stream = (TextView) dialog.findViewById(R.id.shoutcast_text);
                return List.of(((TextView) dialog.findViewById(R.id.title_text)).getText().toString(),
                        stream.getVisibility() == View.VISIBLE ? stream.getText().toString() : "");
            }
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteFileAndAfterATurn() throws Exception {
        // The live row's info comes from the server's status page: the song text below the title,
        // and the stream figures apart.
        if (liveLast) {
            int live = rows.size() - 1;
            rowMenu(live, R.string.audio_context_menu_track_info);
            assertEquals(List.of(rows.get(live) + "\n\nArtist - Song, live", "The stream is online\nListeners: 12 (9 unique)\n"
                    + "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps"), trackInfo());
            ok();
        }

        // The asset's own tags, read through its file descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        rowMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertEquals(rows.get(0) + "\n\nTone", trackInfo().get(0));
        ok();

        // Row 1 is played so it is the current track, whose title the turned screen must still
        // show.
        click(row(1));
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // Bitrate is given in bits per second: 192000 shows as 192 kbps.
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        rowMenu(1, R.string.audio_context_menu_track_info);
        List<String> remote = trackInfo();
        assertEquals(rows.get(1) + "\n\nBand - Song", remote.get(0));
        assertTrue(remote.get(1).endsWith("Bitrate: 192 kbps"));

        // A turn of the screen makes a new screen that shows the same dialog and text.
        RuntimeEnvironment.setQualifiers("+land");
        // Recreates the activity for the new configuration, so the activity field must be read
        // again.
        controller.configurationChange().visible();
        activity = controller.get();
        assertEquals(remote, trackInfo());
        assertEquals(rows.get(1), text(R.id.track_title));
    }

    @Test
    public void setAsSoundAsksItsPermissionsSetsItRefusesAStreamAndNoStorageAndRowsShare() throws Exception {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Write-settings access starts denied, so setting a sound first makes the screen ask for
        // it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rowMenu(0, R.string.audio_context_menu_ringtone);

        // First the screen asks to be let modify system settings, then for storage.
        ok();
        // Confirming the prompt opens the system write-settings screen for a result; the access is
        // granted before RESULT_OK is returned.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Only after that result does the screen ask for storage permission.
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        // The new default ringtone must be a byte-for-byte copy of the row 0 asset.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = activity.getContentResolver().openInputStream(ringtone);
             InputStream track = activity.getAssets().open(item(0).uri)) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }

        if (liveLast) {
            rowMenu(rows.size() - 1, R.string.audio_context_menu_notification_sound);
            assertEquals("A live stream cannot be set as the notification sound.", toast());
        }
        // Without mounted external storage, the alarm sound is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No external storage to save the alarm sound on.", toast());

        // A row's share entry sends the same text as the toolbar's share for that track.
        rowMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + rows.get(1) + " " + item(1).uri,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
