package com.ixlerel.dev470543.app678250;

import android.widget.Toast;

final class Audioplayer_1590812464_eb0db550d7$19 implements Runnable {
  final Audioplayer_1590812464_eb0db550d7 outer;
  
  Audioplayer_1590812464_eb0db550d7$19(Audioplayer_1590812464_eb0db550d7 outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is removed before the toast is shown.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
