/*
 * Relays the outcome of a stream metadata download to an Audio44797: downloaded ShoutcastInfo is
 * shown as track info for the given item, and some errors store their message on the audio.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44797StreamInfoListener implements StreamMetadataTask.DownloadListener {
    final Audio44797 audio;
    final AudioItem item;

    /**
     * Both fields are set once here, so each listener reports for a single item.
     */
    Audio44797StreamInfoListener(Audio44797 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

   @Override
	public final void onDownloaded(final ShoutcastInfo shoutcastInfo) {
		Audio44797StreamInfoListener.this.audio.showTrackInfo(Audio44797StreamInfoListener.this.item, shoutcastInfo);
	}

   @Override
	public final void onError(String errorMessage, final int errorReason) {
		// only these reasons keep the error text
		if (errorReason == -3 || errorReason == -1) {
			// Other reasons leave any earlier lastBadHtml unchanged.
			Audio44797StreamInfoListener.this.audio.lastBadHtml = errorMessage;
		}
	}
}
