/*
 * Runnable to post when track info can't be fetched: it removes dialog 3 of the given Audio44407
 * and shows a long toast with the unable_to_get_track_info string.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

// Anonymous inner class for dialog dismissal:
final class Audio44407TrackInfoFailedRunnable implements Runnable {
    final Audio44407 audio;

    Audio44407TrackInfoFailedRunnable(Audio44407 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
