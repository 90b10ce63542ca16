/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the player
 * as the toast's context.
 */
package com.ixlerel.dev470543.app678250;

import android.widget.Toast;

final class Audioplayer_1590812441_f297f2a603$19 implements Runnable {

    final Audioplayer_1590812441_f297f2a603 player;

    Audioplayer_1590812441_f297f2a603$19(Audioplayer_1590812441_f297f2a603 audioplayer) {
        super();
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
