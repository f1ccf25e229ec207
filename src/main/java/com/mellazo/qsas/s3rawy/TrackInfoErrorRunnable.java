/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final AndromoActivity outer;
    
    TrackInfoErrorRunnable(final AndromoActivity outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
