package com.mellazo.qsas.s3rawy;

final class TrackInfoDialogCallback implements AudioInfoListener {

	/**
	 * Reference to the owning activity
	 */
	final Audio44796 audio;

	/**
	 * Holds the track for which the track info should be retrieved
	 */
	final AudioItem item;

	TrackInfoDialogCallback(Audio44796 audio,final AudioItem item) {

		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {

		audio.removeDialog(3);

		audio.trackInfoTask = null;

		audio.trackInfoTitle = item.title;

		// Were we able to load the track info?
		if (result != null) {

			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else {

			// When no info came back, the fields are blanked rather than left from an earlier
			// track.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		// This is set before the pending track is cleared, which runs after the fields are filled.
		audio.showingTrackInfo = true;

		audio.pendingTrack = null;
		audio.showDialog(2);
	}
}
