package com.mellazo.qsas.s3rawy;

/**
 * Bound to one item, whose result is passed to the owner on completion.
 */
final class Audio44405$16 implements StreamMetadataTask.DownloadListener {
	final Audio44405 owner;
	final AudioItem item;
	
	Audio44405$16(Audio44405 this$0, AudioItem val$item) {
		owner = this$0;
		item = val$item;
	}
	
	@Override
	public void onDownloaded(ShoutcastInfo result) {
        // Handle completion of the download operation.
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public void onError(String id, int status) {
        // General download status message callback.
        if ((status == -3) || (status == -1)) {
            this.owner.downloadingTrackId = id;
        }
    }
}
