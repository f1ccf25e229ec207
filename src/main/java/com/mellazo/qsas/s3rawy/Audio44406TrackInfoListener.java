/*
 * Takes the tag result for one item and shows it: closes dialog 3, copies the item's title and
 * description plus any tags into the track-info fields, then opens dialog 2.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44406TrackInfoListener implements AudioInfoListener {

	final Audio44406 audio;
	final AudioItem item;


	Audio44406TrackInfoListener(Audio44406 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		// The finished task is dropped first.
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// A null result blanks artist, album and year, so no earlier track's values remain.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}

}
