/*
 * Shows track info for one item using only its title and description, with artist, album, year and
 * shoutcast emptied, and then shows dialog 2 after removing dialog 3. Unlike the TrackInfo
 * callback, it updates the views right after clearing, before the fields are filled and before
 * showingTrackInfo is set.
 */
package com.ixlerel.dev470543.app678250;

final class Audioplayer_1590812441_f297f2a603$18 implements Runnable {

    final Audioplayer_1590812441_f297f2a603 player;
    final AudioItem item;

    Audioplayer_1590812441_f297f2a603$18(Audioplayer_1590812441_f297f2a603 audioplayer, AudioItem audioitem) {
        super();
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.updateTrackInfoViews();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoText();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

}
