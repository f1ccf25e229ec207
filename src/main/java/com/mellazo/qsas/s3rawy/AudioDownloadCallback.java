/*
 * Relays a stream metadata download to the owner, which shows the downloaded info for the stored
 * item.
 */
package com.mellazo.qsas.s3rawy;

final class AudioDownloadCallback implements StreamMetadataTask.DownloadListener {
	final Audio44787 owner;
	final AudioItem item;
	
	AudioDownloadCallback(Audio44787 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML; other errors are ignored.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}
}
