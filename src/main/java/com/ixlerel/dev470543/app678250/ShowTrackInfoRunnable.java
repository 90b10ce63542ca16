/*
 * Writes the activity's track-info fields and opens its dialogs directly, so it must run on the
 * main thread. It fills only what the item itself carries: the title and description.
 */
package com.ixlerel.dev470543.app678250;

/**
 * Shows the item's title and description with every other track info field blank, after removing
 * dialog 3.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1590812411_31ed983fd0 activity;

    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1590812411_31ed983fd0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer_1590812411_31ed983fd0.TRACK_INFO_GET_DIALOG);
        activity.clearTrackInfo();
        // The views are refreshed here before the fields are filled and before showingTrackInfo is
        // set.
        activity.updateTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // The description comes from the item, so it shows even though every tag field is blank.
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        // The info dialog opens only after every field and the flag are set.
        activity.showDialog(Audioplayer_1590812411_31ed983fd0.TRACK_INFO_DIALOG);
    }
}
