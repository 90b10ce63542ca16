package com.ixlerel.dev470543.app678250;

/**
 * Removes dialog 3, fills the track fields from the captured item and from trackInfo, then shows
 * dialog 2.
 */
final class Audioplayer_1590812424_05939a544d$17 implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1590812424_05939a544d this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1590812424_05939a544d$17(Audioplayer_1590812424_05939a544d this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(Audioplayer_1590812424_05939a544d.GETTING_TRACK_INFO_DIALOG_ID);
        this.this$0.clearTrackInfo();
        this.this$0.infoTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year, so the previous track's values are not
        // kept.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // Always cleared here, whatever trackInfo holds.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackInfoText();
        // Set before updateTrackInfoViews() and showDialog(2), so both already see the flag as true.
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoViews();
        this.this$0.showDialog(Audioplayer_1590812424_05939a544d.TRACK_INFO_DIALOG_ID);
    }
}
