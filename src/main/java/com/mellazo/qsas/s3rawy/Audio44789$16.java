package com.mellazo.qsas.s3rawy;

final class Audio44789$16 implements StreamMetadataTask.DownloadListener {
    final Audio44789 this$0;
    final AudioItem val$item;

    Audio44789$16(Audio44789 audio44789, AudioItem audioitem) {
        this.this$0 = audio44789;
        this.val$item = audioitem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int errorResId) {
        // Only codes -3 and -1 keep the returned HTML on the outer instance; other errors are
        // ignored.
        if (errorResId == -3 || errorResId == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
