/*
 * Runnable that removes dialog 3 from the Audio44792 screen and shows a long toast reporting that
 * track info was unavailable.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44792TrackInfoFailedRunnable implements Runnable {
	
	Audio44792TrackInfoFailedRunnable(Audio44792 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio44792 outer;
}
