package com.mellazo.qsas.s3rawy;

/**
 * Receives the result of a track info download for a single item and passes it to the activity.
 */
final class TrackInfoDownloadCallback implements StreamMetadataTask.DownloadListener {

	/**
	 * Reference to the owning activity
	 */
	final Audio44796 audio;

	/**
	 * Holds the track for which the track info should be retrieved
	 */
	final AudioItem item;

	TrackInfoDownloadCallback(Audio44796 audio,final AudioItem item) {

		super();

		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo result) {

		audio.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String responseData,int status) {

		// Only statuses -3 and -1 keep the stream URL. Any other status leaves lastBadHtml
		// unchanged.
		if (status == -3 ||
				status == -1) {

			audio.lastBadHtml = responseData;
		}
	}
}
