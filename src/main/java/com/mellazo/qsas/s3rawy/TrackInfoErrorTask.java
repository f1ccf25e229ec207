/*
 * Closes the owner's dialog 3, then shows the unable_to_get_track_info message as a long toast.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio44787 owner;
	TrackInfoErrorTask(Audio44787 owner){
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
