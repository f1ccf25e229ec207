/*
 * A RecyclerView that, once removed from its window, calls swapAdapter(null, true) after the
 * normal detach, so that while detached it holds no adapter.
 */
package com.mellazo.qsas.s3rawy;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 *
 * RecyclerView that swaps its adapter to null when it is detached from the window.
 *
 */


public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after super so that the base class detaches with the adapter still set; true
        // asks swapAdapter to remove and recycle the views it shows.
        swapAdapter(null,true);
    }
}
