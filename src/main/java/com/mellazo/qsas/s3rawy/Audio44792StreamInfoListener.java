package com.mellazo.qsas.s3rawy;

final class Audio44792StreamInfoListener implements StreamMetadataTask.DownloadListener {
	
	Audio44792StreamInfoListener(Audio44792 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfoDialog(item, shoutcastInfo);
	}

	@Override
	public final void onError(String htmlData, int httpStatusCode) {
		if (httpStatusCode == -3 || httpStatusCode == -1) {
			// Only status codes -3 and -1 keep the stream URL. Each one overwrites the previous
			// value, and other errors are ignored.
			outer.lastBadHtml = htmlData;
		}
	}
	
	private final Audio44792 outer;
	private final AudioItem item;

}
