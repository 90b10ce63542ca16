/*
 * Implements TrackInfoCallback for one AudioItem. The title and description come from the item and
 * the artist, album and year from the tags; the activity's text and views are refreshed before the
 * info dialog is shown. Because it touches views and dialogs, it must be called on the main
 * thread.
 */
package com.ixlerel.dev470543.app678250;

/**
 * Fills the activity's track info fields from the loaded info and opens dialog 2 after removing
 * dialog 3.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audioplayer_1590812411_31ed983fd0 activity;

    /**
     * The item the info belongs to; its title and description are used even when no tags were
     * read.
     */
    final AudioItem item;

    TrackInfoLoadCallback(Audioplayer_1590812411_31ed983fd0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        activity.removeDialog(Audioplayer_1590812411_31ed983fd0.TRACK_INFO_GET_DIALOG);
        // The fields are cleared first, and missing info becomes empty strings, so no value from
        // an earlier track is shown.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;

        if (info != null) {
            // A non-null info is copied as it is, so a tag the track lacks stays null here rather
            // than becoming an empty string.
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blanked for a plain item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // The scroll is reset before showingTrackInfo is set and the views are refreshed, and the
        // dialog opens last.
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews();
        activity.showDialog(Audioplayer_1590812411_31ed983fd0.TRACK_INFO_DIALOG);
    }
}
