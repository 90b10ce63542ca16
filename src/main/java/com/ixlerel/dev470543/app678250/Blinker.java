/*
 * Repeats a tick on a Handler every 500 ms: loop runs tick and then posts itself again, until stop
 * removes it.
 */
package com.ixlerel.dev470543.app678250;

import android.os.Handler;

/** Runs a tick every half second from start() until stop(), on the thread that created it. */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500L;

    /**
     * new Handler() binds to the creating thread's Looper, so that thread must have one, and tick
     * runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public final void run() {
            tick.run();
            // Posted after tick returns, so a slow tick widens the gap rather than overlapping the
            // next run.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starting again while running restarts the beat instead of adding a second one. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
