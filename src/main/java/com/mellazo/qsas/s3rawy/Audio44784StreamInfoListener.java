/*
 * Listens for one item's stream metadata download. A result is passed, together with that item, to
 * the activity's onShoutcastInfo. On an error, the text is kept in lastBadHtml only for codes -3
 * and -1.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44784StreamInfoListener
        implements StreamMetadataTask.DownloadListener {
    final Audio44784 activity;
    final AudioItem item;

    Audio44784StreamInfoListener(final Audio44784 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final ShoutcastInfo shoutcastInfo) {
        activity.onShoutcastInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Any other code is ignored, and lastBadHtml keeps its earlier value.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = s;
        }
    }
}
