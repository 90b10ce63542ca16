/*
 * Receives the track info for one AudioItem. It closes the progress dialog and resets the
 * activity's info fields, then refills them from the item and the result, refreshes the text and
 * views and opens the track info dialog.
 */
package com.ixlerel.dev470543.app678250;

final class Audioplayer_1590812424_05939a544d$17 implements TrackInfoCallback {
    final Audioplayer_1590812424_05939a544d activity;
    final AudioItem item;

    Audioplayer_1590812424_05939a544d$17(Audioplayer_1590812424_05939a544d activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audioplayer_1590812424_05939a544d.GETTING_TRACK_INFO_DIALOG_ID);
        this.activity.clearTrackInfo();
        // Title and description always come from the item, not from trackInfo.
        this.activity.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, and the dialog still opens.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The Shoutcast field is always left empty on this path.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        // Set before updateTrackInfoViews() and showDialog(2), so both already see the flag as true.
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoViews();
        this.activity.showDialog(Audioplayer_1590812424_05939a544d.TRACK_INFO_DIALOG_ID);
    }
}
