package com.ixlerel.dev470543.app678250;

import android.widget.Toast;

final class Audioplayer_1590812424_05939a544d$19 implements Runnable {
    final /* synthetic */ Audioplayer_1590812424_05939a544d this$0;

    Audioplayer_1590812424_05939a544d$19(Audioplayer_1590812424_05939a544d this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(Audioplayer_1590812424_05939a544d.GETTING_TRACK_INFO_DIALOG_ID);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
