package com.mellazo.qsas.s3rawy;

final class ResetTrackDialogTask implements Runnable {
	final Audio44787 owner;
	final AudioItem item;

	ResetTrackDialogTask(Audio44787 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		// Unlike AudioInfoCallback, the pending item is dropped here before the track fields are set,
		// and only title and description keep values.
		owner.trackInfoItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
