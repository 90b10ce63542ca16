package com.ixlerel.dev470543.app678250;

import android.support.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

// Decodes bitmaps as ARGB_8888 where possible
@SuppressWarnings({"unused", "WeakerAccess"})
public class GlideConfiguration implements a {
    @Override
    public final void a(@NonNull GlideBuilder builder) {
        // This is the only builder setting changed here; all other builder fields keep their
        // defaults.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
