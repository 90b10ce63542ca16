package com.ixlerel.dev470543.app678250;

/**
 * Gives the same field values as the track-info callback with a null trackInfo. Unlike that
 * callback, it runs access$5500 before the fields are filled and before showingTrackInfo is set.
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
        this.this$0.removeDialog(3);
        Audioplayer_1590812424_05939a544d.access$5300(this.this$0);
        Audioplayer_1590812424_05939a544d.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audioplayer_1590812424_05939a544d.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
