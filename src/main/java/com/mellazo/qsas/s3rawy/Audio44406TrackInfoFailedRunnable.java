/*
 * Posted work that removes dialog 3 and then shows a long toast saying the track info could not be
 * fetched.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44406TrackInfoFailedRunnable implements Runnable {

	final Audio44406 audio;


	Audio44406TrackInfoFailedRunnable(Audio44406 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
