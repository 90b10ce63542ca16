/*
 * Static helpers that read a Context's theme. They return attribute resource ids and colours, a
 * context wrapped with another theme, and icon colours derived from the primary text colour and
 * the disabled alpha.
 */
package com.ixlerel.dev470543.app678250;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute names, e.g. the style of R.attr.toolbar_theme; 0 when unset. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final resource. A false return gives 0
        // instead of whatever the TypedValue holds.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapContext(Context context, int themeResId) {
        // Views inflated through the returned context take themeResId layered over the given
        // context's theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of icons drawn on the theme's bars: its primary text colour. */
    public static int getIconColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour of an inactive icon: the given icon colour at the theme's disabled alpha. */
    public static int getSecondaryIconColor(Context context, int color) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        // For example, colour 0xFF202020 with a disabled alpha of 0.5 gives round(255 * 0.5) =
        // 128.
        int alpha = Math.round(Color.alpha(color) * value.getFloat());
        // The RGB bits are kept and the top byte is replaced. Continuing the example, 128 << 24
        // combined with 0x202020 is 0x80202020; an alpha above 127 sets the int's sign bit, as
        // Android colours do.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** A colour attribute of the context's theme, e.g. R.attr.colorPrimary; 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // getColor gives a colour state list's default colour and 0 when the attribute is absent.
        // recycle must follow because TypedArrays are pooled.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
