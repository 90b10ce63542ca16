package com.ixlerel.dev470543.app678250;

final class Audioplayer_1590812464_eb0db550d7$17 implements TrackInfoCallback {
  final Audioplayer_1590812464_eb0db550d7 outer;
  
  final AudioItem item;
  
  Audioplayer_1590812464_eb0db550d7$17(Audioplayer_1590812464_eb0db550d7 outer, AudioItem item) {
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
    Audioplayer_1590812464_eb0db550d7.updateTrackInfoViews(this.outer);
    this.outer.showDialog(2);
  }
}
