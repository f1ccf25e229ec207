/*
 * Holds its Audio44786 activity and, when run, tells the user with a long toast that track
 * information is unavailable, using that activity as context.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44786TrackInfoFailedRunnable implements Runnable {
    final Audio44786 outer;

    Audio44786TrackInfoFailedRunnable(Audio44786 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before reporting that track info was unavailable.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
