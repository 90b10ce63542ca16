package com.ixlerel.dev470543.app678250;

/**
 * Gives the same field values as the track-info callback with a null trackInfo. Unlike that
 * callback, it runs updateTrackInfoViews() before the fields are filled and before showingTrackInfo is set.
 */
final class Audioplayer_1590812424_05939a544d$18 implements Runnable {
    final /* synthetic */ Audioplayer_1590812424_05939a544d this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1590812424_05939a544d$18(Audioplayer_1590812424_05939a544d this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(Audioplayer_1590812424_05939a544d.GETTING_TRACK_INFO_DIALOG_ID);
        this.this$0.clearTrackInfo();
        this.this$0.updateTrackInfoViews();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(Audioplayer_1590812424_05939a544d.TRACK_INFO_DIALOG_ID);
    }
}
