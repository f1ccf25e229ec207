package com.mellazo.qsas.s3rawy;

/**
 * Bound to one item, whose result is passed to the owner on completion.
 */
final class Audio44405$16 implements TrackDownloader.DownloadCallback {
	final Audio44405 owner;
	final AudioItem item;
	
	Audio44405$16(Audio44405 this$0, AudioItem val$item) {
		owner = this$0;
		item = val$item;
	}
	
	@Override
	public void onComplete(DownloadResult result) {
        // Handle completion of the download operation.
        Audio44405.access$3300(owner, this.item, result);
    }

    @Override
    public void onStatus(String id, int status) {
        // General download status message callback.
        if ((status == -3) || (status == -1)) {
            this.owner.downloadingTrackId = id;
        }
    }
}
