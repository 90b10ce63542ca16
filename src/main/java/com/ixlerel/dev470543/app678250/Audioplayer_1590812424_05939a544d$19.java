package com.ixlerel.dev470543.app678250;

import android.widget.Toast;

final class Audioplayer_1590812424_05939a544d$19 implements Runnable {
    final /* synthetic */ Audioplayer_1590812424_05939a544d this$0;

    Audioplayer_1590812424_05939a544d$19(Audioplayer_1590812424_05939a544d this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed before the toast. Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
