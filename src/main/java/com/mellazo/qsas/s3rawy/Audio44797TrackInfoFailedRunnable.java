/*
 * Closes dialog 3 and shows a long toast reporting that track info failed; none of audio's info
 * fields are changed.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44797TrackInfoFailedRunnable implements Runnable {
    final Audio44797 audio;

    Audio44797TrackInfoFailedRunnable(Audio44797 audio) {
    	this.audio = audio;
    }

    @Override
    public final void run() {
   	 this.audio.removeDialog(3);
   	 Toast.makeText(audio, R.string.unable_to_get_track_info, 
   			 Toast.LENGTH_LONG).show();
    }
}
