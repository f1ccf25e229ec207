/*
 * Failure path for a track-info lookup: run closes dialog 3 on Audio44789 and shows a long toast
 * with the unable_to_get_track_info message.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44789TrackInfoFailedRunnable implements Runnable {
    final Audio44789 owner;

    Audio44789TrackInfoFailedRunnable(Audio44789 audio44789) {
        this.owner = audio44789;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 without touching the track-info fields; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
