/*
 * Receives the result of a stream metadata fetch for one item: success passes the item and result
 * to the owner's showTrackInfo, and statuses -3 or -1 only store the id in lastBadHtml.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44405StreamInfoListener implements StreamMetadataTask.DownloadListener {
	final Audio44405 owner;
	final AudioItem item;
	
	Audio44405StreamInfoListener(Audio44405 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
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
            this.owner.lastBadHtml = id;
        }
    }
}
