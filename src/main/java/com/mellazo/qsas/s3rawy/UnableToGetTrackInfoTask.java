/*
 * Runnable that removes the owning activity's dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

	/**
	 * Reference to the owning activity
	 */
	final Audio44796 audio;

	UnableToGetTrackInfoTask(Audio44796 audio) {

		super();

		this.audio = audio;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);

		// Inform the user
		Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
