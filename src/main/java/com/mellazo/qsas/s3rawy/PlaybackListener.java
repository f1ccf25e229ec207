/*
 * Metadata download callback tied to one Audio44404 and AudioItem: on success it hands the
 * ShoutcastInfo to showTrackInfo for that item.
 */
package com.mellazo.qsas.s3rawy;

final class PlaybackListener implements StreamMetadataTask.DownloadListener {
    final Audio44404 outer;
    final AudioItem audioItem;

    PlaybackListener(final Audio44404 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(final ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfo(this.audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; all other errors are ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = message;
        }
    }
}
