package com.mellazo.qsas.s3rawy;

/**
 * The maximum bitmap size of a hardware-accelerated canvas, recorded by
 * MaxTextureSizeLinearLayout on its first draw. 0 until then.
 */
public class MaxTextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
