/*
 * A Glide module whose only effect is in applyOptions, where it sets the builder's preferred
 * decode format.
 */
package com.mellazo.qsas.s3rawy;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * This is left empty, so no loaders or decoders are added to Glide.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
