/*
 * Runnable that removes dialog 3 from the Audio44791 screen and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44791TrackInfoFailedRunnable implements Runnable {

     final Audio44791 audio;

     Audio44791TrackInfoFailedRunnable(Audio44791 a) {
        audio = a;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
