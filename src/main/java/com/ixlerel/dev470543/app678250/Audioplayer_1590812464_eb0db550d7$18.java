package com.ixlerel.dev470543.app678250;

/**
 * Fallback with no track info: only the item's title and description are filled in.
 */
final class Audioplayer_1590812464_eb0db550d7$18 implements Runnable {
  final Audioplayer_1590812464_eb0db550d7 outer;
  
  final AudioItem item;
  
  Audioplayer_1590812464_eb0db550d7$18(Audioplayer_1590812464_eb0db550d7 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run() {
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
    this.outer.showDialog(2);
  }
}
