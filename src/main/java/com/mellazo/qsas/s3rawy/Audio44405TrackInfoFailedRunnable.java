package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

/**
 * Only removes dialog 3 and shows a toast. The info fields and trackInfoShown keep their earlier
 * values.
 */
final class Audio44405TrackInfoFailedRunnable implements Runnable {
	final Audio44405 owner;
	
	Audio44405TrackInfoFailedRunnable(Audio44405 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
        // Dismiss progress dialog.
        owner.removeDialog(3);

        // Inform the user that the track info could not be fetched.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
