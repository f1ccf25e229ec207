package com.mellazo.qsas.s3rawy;

final class ShowTrackInfoTask implements Runnable {

	/**
	 * Reference to the owning activity
	 */
	final Audio44796 audio;

	/**
	 * Holds the track for which the track info should be shown
	 */
	final AudioItem item;

	ShowTrackInfoTask(Audio44796 audio,final AudioItem item) {

		super();

		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);

		audio.trackInfoTask = null;

		// Show the info we can show
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
