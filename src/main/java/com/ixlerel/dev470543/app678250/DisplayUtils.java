/*
 * Reads the screen width and the adaptive-columns flag from the context's resources.
 */
package com.ixlerel.dev470543.app678250;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** The screen's width in dp. */
    public static int getScreenWidthDp(Context context) {
        // Read from the current configuration, so the value changes when the screen rotates.
        return context.getResources().getConfiguration().screenWidthDp;
    }

    /** Whether grids widen their span count to fit their width. */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }
}
