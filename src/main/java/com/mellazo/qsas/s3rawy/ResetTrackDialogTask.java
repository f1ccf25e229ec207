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
		owner.clearTrackInfo();
		// Unlike AudioInfoCallback, the dialog is prepared here before the track fields are set,
		// and only title and description keep values.
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.reformatTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
