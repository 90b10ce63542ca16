package com.ixlerel.dev470543.app678250;

/**
 * Gives the same field values as the track-info callback with a null trackInfo. Unlike that
 * callback, it runs updateTrackInfoViews() before the fields are filled and before showingTrackInfo is set.
 */
final class Audioplayer_1590812424_05939a544d$18 implements Runnable {
    final Audioplayer_1590812424_05939a544d activity;
    final AudioItem item;

    Audioplayer_1590812424_05939a544d$18(Audioplayer_1590812424_05939a544d activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1590812424_05939a544d.GETTING_TRACK_INFO_DIALOG_ID);
        this.activity.clearTrackInfo();
        this.activity.updateTrackInfoViews();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audioplayer_1590812424_05939a544d.TRACK_INFO_DIALOG_ID);
    }
}
