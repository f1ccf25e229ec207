/*
 * Drops dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44794TrackInfoFailedRunnable implements Runnable {
    /**
     * Used both to remove the dialog and as the toast's context.
     */
    final Audio44794 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio44794TrackInfoFailedRunnable(Audio44794 audio44794)
    {
        owner = audio44794;
    }
}
