/*
 * Takes a stream metadata fetch's outcome for one item: a result goes with the item to
 * showTrackInfo, while a request or parse failure stores the message in lastBadHtml, and other
 * codes are ignored.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44406StreamInfoListener implements StreamMetadataTask.DownloadListener {

	final Audio44406 audio;
	final AudioItem item;


	Audio44406StreamInfoListener(Audio44406 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Keep the message instead of showing it
		final int REQUEST_FAILED = -1;
		final int PARSE_FAILED = -3;

		if ((errorCode == PARSE_FAILED) || (errorCode == REQUEST_FAILED)) {
			audio.lastBadHtml = errorMessage;
		}
	}

}
