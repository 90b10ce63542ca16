package com.ixlerel.dev470543.app678250;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ad and leaves the
 * ad container empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into container. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would let the ad service know the screen is shown again. */
    public static void onActivityRestart() {
    }
}
