/*
 * Fills the owner's track-info fields from an AudioItem and an optional TrackInfo, then closes
 * dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album and year empty; the shoutcast
 * field is always cleared and the scroll position reset to the top.
 */
package com.mellazo.qsas.s3rawy;

final class
	AudioItemInfoListener
implements AudioInfoListener
{
	final Audio44790 owner;
	final AudioItem item;

	// ================================

	AudioItemInfoListener(Audio44790 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	};

	// ================================

	@Override
	public final void
		onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;

		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}

		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		};

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// The pending item is cleared only after the fields are filled, just before the dialog is
		// shown.
		owner.pendingItem = null;
		owner.showDialog(2);
	};
};
