/*
 * Forwards one item's downloaded stream metadata to showTrackInfo on the Audio44786 instance. It
 * stores the error text in lastBadHtml only for codes -3 and -1.
 */
package com.mellazo.qsas.s3rawy;

// receives the stream metadata for an item; runs on another thread
final class Audio44786StreamInfoListener implements StreamMetadataTask.DownloadListener {
    final Audio44786 outer;

    final AudioItem item;

    Audio44786StreamInfoListener(Audio44786 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo shoutcastinfo) {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Other codes leave lastBadHtml as it was.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
