/*
 * Fills and shows the track info dialog for one audio item from one of three sources: a status
 * page result, a TrackInfo tag lookup, or the item alone. Each path first removes progress dialog
 * 3, clears the six trackInfo fields, fills them, resets the scroll position and sets
 * showingTrackInfo before calling showDialog(2). The shared fields are the only link between the
 * callbacks and the dialog. onPrepareDialog copies them into the inflated view through
 * updateTrackInfoViews, which does nothing while showingTrackInfo is false or no view exists. The
 * dismiss listener clears showingTrackInfo again.
 */
package com.ixlerel.dev470543.app678250;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The fifth player screen as far as its nested track info helpers reach: the track info
 * dialog (2) they fill and show, and the progress dialog (3) they remove.
 */
public class Audioplayer_1590812464_eb0db550d7 extends AppCompatActivity {

    /** The status page the last fetch kept after an error. */
    volatile String lastBadHtml;

    // TrackInfo dialog fields
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** True while the track info dialog is open. */
    boolean showingTrackInfo;

    /**
     * Inflated by onCreateDialog for dialog 2 and null until then, so refreshTrackInfo and
     * updateTrackInfoViews check it before using it.
     */
    private View trackInfoView;

    /**
     * Shows the item with what its stream's status page told; a null or empty result shows the
     * item alone.
     */
    static void showTrackInfo(Audioplayer_1590812464_eb0db550d7 screen, AudioItem item, FetchResult result) {
        // Removed rather than dismissed, so the next showDialog(3) builds a fresh progress dialog
        // through onCreateDialog.
        screen.removeDialog(3);
        // Artist, album and year are never set on this path, so clearing leaves them empty and
        // their sections hidden.
        clearTrackInfo(screen);
        screen.trackInfoTitle = item.title;
        // Compared by identity, so only the shared EMPTY instance is skipped; a result built
        // elsewhere with all zeros still fills the listener text.
        if (result != null && result != FetchResult.empty()) {
            String lineFeed = System.getProperty("line.separator");
            // A song title goes under the item's title after a blank line, e.g. "Radio One", two
            // line separators, then "Artist - Song".
            if (result.getSongTitle().length() > 0)
                screen.trackInfoTitle = item.title + lineFeed + lineFeed + result.getSongTitle();
            // Any non-zero status counts as online.
            screen.trackInfoShoutcast = screen.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed
                    + screen.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineFeed
                    + screen.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineFeed
                    + screen.getString(R.string.metadata_max_listeners, result.maxListeners) + lineFeed
                    + screen.getString(R.string.metadata_bitrate, result.bitrate);
        }
        // The description always comes from the item, whatever the result held.
        screen.trackInfoDescription = item.description;
        refreshTrackInfo(screen);
        screen.showingTrackInfo = true;
        // This method does not call updateTrackInfoViews itself; showDialog runs onPrepareDialog,
        // which copies the fields into the views.
        screen.showDialog(2);
    }

    /** Empties the track info fields, so nothing of an earlier track is shown. */
    static void clearTrackInfo(Audioplayer_1590812464_eb0db550d7 screen) {
        screen.trackInfoTitle = "";
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = "";
    }

    /** Called once the fields hold a new track's text: the dialog opens scrolled to the top. */
    static void refreshTrackInfo(Audioplayer_1590812464_eb0db550d7 screen) {
        // There is nothing to scroll before dialog 2 has first been created.
        if (screen.trackInfoView != null)
            screen.trackInfoView.scrollTo(0, 0);
    }

    /** Fills the open track info dialog; a section is shown only when its text is non-empty. */
    static void updateTrackInfoViews(Audioplayer_1590812464_eb0db550d7 screen) {
        View view = screen.trackInfoView;
        // Called from onPrepareDialog and directly by TrackInfoLoadCallback; a closed dialog or an
        // uninflated view leaves everything untouched.
        if (!screen.showingTrackInfo || view == null)
            return;
        ((TextView) view.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(screen.trackInfoTitle)
                ? screen.getString(R.string.track_has_no_title) : screen.trackInfoTitle);
        // texts[i] pairs with sections[i], so both arrays must keep the same order and length.
        String[] texts = {screen.trackInfoArtist, screen.trackInfoAlbum, screen.trackInfoYear,
                screen.trackInfoShoutcast, screen.trackInfoDescription};
        // Each row holds the heading, line and text ids of one section; index 2 is the TextView
        // that receives the text.
        int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < texts.length; i++) {
            // All three views of a section hide together when its text is null or empty. For
            // example, a status page result with no artist shows only the shoutcast and
            // description sections beside the title.
            for (int id : sections[i])
                view.findViewById(id).setVisibility(TextUtils.isEmpty(texts[i]) ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(sections[i][2])).setText(texts[i]);
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Only ids 2 and 3 are built here; any other id goes to the superclass.
        switch (dialogId) {
            case 2: {
                // Kept in the field so the static helpers can reach this view later.
                trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                // Closed by its button or cancelled.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(DialogInterface dialog) {
                        // Lets updateTrackInfoViews skip a dialog that is no longer on screen.
                        showingTrackInfo = false;
                    }
                });
                return dialog;
            }
            case 3: {
                // Indeterminate, since nothing here reports progress; every track info path
                // removes it before dialog 2 or the error toast appears.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                return progressDialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is refilled from the current fields every time it is shown, not only when it is
        // created.
        if (dialogId == 2)
            updateTrackInfoViews(this);
    }

    /**
     * Routes the fetch for one item back to the outer screen.
     */
    static final class TrackInfoFetchListener implements HtmlFetchTask.FetchListener {
        final Audioplayer_1590812464_eb0db550d7 outer;

        final AudioItem item;

        TrackInfoFetchListener(Audioplayer_1590812464_eb0db550d7 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onFetched(FetchResult fetchResult) {
            // Every result goes to showTrackInfo, including null from a page that could not be
            // read; a null result shows the item alone.
            Audioplayer_1590812464_eb0db550d7.showTrackInfo(this.outer, this.item, fetchResult);
        }

        @Override
        public final void onError(String html, int code) {
            // Only codes -3 and -1 keep the html. Other codes leave lastBadHtml as it was.
            if (code == -3 || code == -1)
                this.outer.lastBadHtml = html;
        }
    }

    /**
     * Receives a TrackInfo lookup for one item and shows dialog 2 with its artist, album and year,
     * plus the item's own title and description.
     */
    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        final Audioplayer_1590812464_eb0db550d7 outer;

        final AudioItem item;

        TrackInfoLoadCallback(Audioplayer_1590812464_eb0db550d7 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed first. The fields are then rebuilt from scratch, and dialog 2 is shown
            // only after the views are updated.
            this.outer.removeDialog(3);
            Audioplayer_1590812464_eb0db550d7.clearTrackInfo(this.outer);
            this.outer.trackInfoTitle = this.item.title;
            // A null result still shows the dialog, with artist, album and year blank. Title and
            // description always come from the item.
            if (trackInfo != null) {
                // Values are taken as given; a null artist hides its section just as an empty one
                // does.
                this.outer.trackInfoArtist = trackInfo.artist;
                this.outer.trackInfoAlbum = trackInfo.album;
                this.outer.trackInfoYear = trackInfo.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            // The shoutcast text is always cleared on this path.
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            Audioplayer_1590812464_eb0db550d7.refreshTrackInfo(this.outer);
            this.outer.showingTrackInfo = true;
            // Fills an already open dialog at once; showDialog then prepares it again from the
            // same fields.
            Audioplayer_1590812464_eb0db550d7.updateTrackInfoViews(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Fallback with no track info: only the item's title and description are filled in.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audioplayer_1590812464_eb0db550d7 outer;

        final AudioItem item;

        ShowTrackInfoRunnable(Audioplayer_1590812464_eb0db550d7 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same order as the other paths: the progress dialog goes first so it is not left
            // behind dialog 2.
            this.outer.removeDialog(3);
            Audioplayer_1590812464_eb0db550d7.clearTrackInfo(this.outer);
            // The views are updated here, before the fields are assigned below.
            Audioplayer_1590812464_eb0db550d7.updateTrackInfoViews(this.outer);
            this.outer.trackInfoTitle = this.item.title;
            // Artist, album, year and shoutcast are always blank on this path.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            Audioplayer_1590812464_eb0db550d7.refreshTrackInfo(this.outer);
            this.outer.showingTrackInfo = true;
            // onPrepareDialog fills the views from the fields assigned above.
            this.outer.showDialog(2);
        }
    }

    /**
     * Ends the wait without track info: only the progress dialog is removed, no field changes and
     * dialog 2 is not shown.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1590812464_eb0db550d7 outer;

        TrackInfoErrorRunnable(Audioplayer_1590812464_eb0db550d7 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the toast is shown.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
