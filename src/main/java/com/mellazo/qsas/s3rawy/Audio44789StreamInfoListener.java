/*
 * Relays the result of a stream metadata download for one captured item back to its owning screen,
 * either showing the track info or remembering the error text.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44789StreamInfoListener implements StreamMetadataTask.DownloadListener {
    final Audio44789 owner;
    final AudioItem item;

    Audio44789StreamInfoListener(Audio44789 audio44789, AudioItem audioitem) {
        this.owner = audio44789;
        this.item = audioitem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorResId) {
        // Error codes other than -3 and -1 leave lastBadHtml unchanged.
        if (errorResId == -3 || errorResId == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
