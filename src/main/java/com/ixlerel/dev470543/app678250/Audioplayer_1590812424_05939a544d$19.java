/*
 * Runs when track info cannot be obtained: closes the progress dialog and shows a long toast with
 * the unable_to_get_track_info message.
 */
package com.ixlerel.dev470543.app678250;

import android.widget.Toast;

final class Audioplayer_1590812424_05939a544d$19 implements Runnable {
    final Audioplayer_1590812424_05939a544d activity;

    Audioplayer_1590812424_05939a544d$19(Audioplayer_1590812424_05939a544d activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1590812424_05939a544d.GETTING_TRACK_INFO_DIALOG_ID);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
