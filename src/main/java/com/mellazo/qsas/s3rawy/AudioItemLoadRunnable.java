package com.mellazo.qsas.s3rawy;

/**
 * Same as AudioItemInfoListener.onTrackInfo without track info, but the pending item is cleared before
 * the fields are filled.
 */
final class
	AudioItemLoadRunnable
implements Runnable
{
	final Audio44790 owner;
	final AudioItem item;

	// ================================

	AudioItemLoadRunnable(Audio44790 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	};

	// ================================

	@Override
	public final void
		run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	};
};
