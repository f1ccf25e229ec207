/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 * No track info fields are changed.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44785TrackInfoFailedRunnable implements Runnable {
    final Audio44785 audio;

    Audio44785TrackInfoFailedRunnable(Audio44785 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
