/*
 * Reads the theme's accent colour and formats any colour as hex text.
 */
package com.ixlerel.dev470543.app678250;

import android.content.Context;

import java.util.Locale;

public final class ColorUtils {

    private ColorUtils() {
    }

    /** The accent colour of the context's theme. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** A colour's name as its hex RGB value, e.g. "#FF4081". */
    public static String getColorName(Context context, int color) {
        // The mask drops alpha, so 0x80FF4081 and 0xFFFF4081 both give "#FF4081"; the context is
        // not used.
        return String.format(Locale.US, "#%06X", color & 0x00FFFFFF);
    }
}
