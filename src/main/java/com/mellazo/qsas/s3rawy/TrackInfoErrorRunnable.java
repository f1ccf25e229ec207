package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio44404 outer;
    
    TrackInfoErrorRunnable(final Audio44404 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed before the error is shown as a long toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
