package com.fentanex.fruit.wallpapers;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Decodes bitmaps as ARGB_8888, keeping alpha and full color depth.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
