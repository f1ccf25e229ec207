/*
 * Closes dialog 3 and drops the pending task and item, then fills the track-info fields from the
 * item alone and opens dialog 2 last.
 */
package com.mellazo.qsas.s3rawy;

/**
 * Shows only the item's own title and description, with every other field blank.
 */
final class Audio44406InfoWithoutTagsRunnable implements Runnable {

	final Audio44406 audio;
	final AudioItem item;


	Audio44406InfoWithoutTagsRunnable(Audio44406 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The new dialog starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
