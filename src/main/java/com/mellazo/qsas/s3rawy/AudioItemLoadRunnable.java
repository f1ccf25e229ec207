package com.mellazo.qsas.s3rawy;

/**
 * Same as AudioItemInfoListener.onResult without track info, but the button text is set before the
 * fields are filled.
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
		owner.displayItemInfo();
		owner.setTrackInfoButtonText();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.adjustInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	};
};
