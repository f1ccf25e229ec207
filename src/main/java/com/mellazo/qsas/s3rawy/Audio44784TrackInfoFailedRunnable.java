/*
 * Runnable that closes dialog 3 and then shows a long toast with the unable_to_get_track_info
 * string. It does not change the activity's info fields.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44784TrackInfoFailedRunnable
        implements Runnable {
    final Audio44784 activity;

    Audio44784TrackInfoFailedRunnable(final Audio44784 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
