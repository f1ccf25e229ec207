package com.mellazo.qsas.s3rawy;

// Anonymous inner class for item download:
final class Audio44407StreamInfoListener implements StreamMetadataTask.DownloadListener {
    final AudioItem item;
    final Audio44407 audio;

    Audio44407StreamInfoListener(Audio44407 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo result) {
        audio.handleDownloadReceiver(item, result);
    }

    @Override
    public final void onError(String url, int responseCode) {
        //  Remember the URL for these error codes:
        if (responseCode == -3 || responseCode == -1)
            audio.lastBadHtml = url;
    }
}
