package com.mellazo.qsas.s3rawy;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * PREFER_ARGB_8888 asks for four bytes per pixel with full alpha and colour channels.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
