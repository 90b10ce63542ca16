/*
 * A Glide module whose only effect is to set the default bitmap decode format; registerComponents
 * adds nothing.
 */
package com.ixlerel.dev470543.app678250;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

// Decodes bitmaps as ARGB_8888 where possible
@SuppressWarnings({"unused", "WeakerAccess"})
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, @NonNull GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel and keeps alpha and full colour depth, at twice the
        // memory of RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
