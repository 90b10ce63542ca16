/*
 * The failure path of a track info fetch. It touches the activity's dialogs and shows a long toast
 * with unable_to_get_track_info, so it must run on the main thread, and it leaves the track-info
 * fields as they were.
 */
package com.ixlerel.dev470543.app678250;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1590812411_31ed983fd0 activity;

    TrackInfoErrorRunnable(Audioplayer_1590812411_31ed983fd0 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer_1590812411_31ed983fd0.TRACK_INFO_GET_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
