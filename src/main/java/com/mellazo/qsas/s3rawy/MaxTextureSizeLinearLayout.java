/*
 * A LinearLayout that, on its first draw, copies the canvas's maximum bitmap width and height into
 * MaxTextureSize, then turns its own drawing off. The constructors turn drawing on, because a
 * ViewGroup skips onDraw by default.
 */
package com.mellazo.qsas.s3rawy;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 *
 * Records the maximum bitmap size of a hardware-accelerated canvas on the first draw.
 */

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas.isHardwareAccelerated needs API 14; a software canvas leaves the stored limits
        // unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
            MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // This is turned off even when nothing was recorded, so onDraw is skipped on later frames.
        setWillNotDraw(true);
    }
}
