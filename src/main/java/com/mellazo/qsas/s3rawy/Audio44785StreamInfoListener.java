/*
 * Listens for one item's stream metadata download. A result goes, with the item, to showTrackInfo
 * on the Audio44785 instance. Error text is stored in lastBadHtml only for codes -3 and -1.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44785StreamInfoListener implements StreamMetadataTask.DownloadListener {
    final Audio44785 audio;
    final AudioItem item;

    Audio44785StreamInfoListener(Audio44785 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String data, final int code) {
        if (code == -3 || code == -1) {
            audio.lastBadHtml = data;
        }
    }
}
