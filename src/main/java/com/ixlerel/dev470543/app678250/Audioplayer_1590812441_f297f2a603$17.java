/*
 * Fills the player's track-info fields from a TrackInfo result for one item, removing dialog 3 and
 * finally showing dialog 2. The title and description always come from the item, and the shoutcast
 * field is always emptied.
 */
package com.ixlerel.dev470543.app678250;

final class Audioplayer_1590812441_f297f2a603$17 implements TrackInfoCallback {

    final Audioplayer_1590812441_f297f2a603 player;
    final AudioItem item;
    
    Audioplayer_1590812441_f297f2a603$17(Audioplayer_1590812441_f297f2a603 audioplayer, AudioItem audioitem) {
        super();
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.trackInfoTitle = item.title;

        // A null trackInfo clears artist, album and year to "" instead of keeping the previous
        // track's values.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }

        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // The text is rebuilt only after every field is set, and the views are updated only once
        // showingTrackInfo is true.
        player.updateTrackInfoText();
        player.showingTrackInfo = true;
        player.updateTrackInfoViews();
        player.showDialog(2);
    }

}
