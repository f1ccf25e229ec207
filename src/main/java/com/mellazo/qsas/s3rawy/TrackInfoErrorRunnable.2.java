package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class
	TrackInfoErrorRunnable
implements Runnable
{
	final Audio44790 owner;

	// ================================

	TrackInfoErrorRunnable(Audio44790 owner)
	{
		this.owner = owner;
	};

	// ================================

	@Override
	public final void
		run()
	{
		// Closes dialog 3 and shows a toast. The track info fields and showingTrackInfo stay
		// unchanged.
		owner.removeDialog(3);

		Toast.makeText(owner,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG)
					  .show();
	};
};
