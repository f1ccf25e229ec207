package com.mellazo.qsas.s3rawy;

/**
 * Download callback for the track-info lookup of one AudioItem.
 */
final class Audio44794$16 implements StreamMetadataTask.DownloadListener {
    final com.mellazo.qsas.s3rawy.Audio44794 this$0;
    final AudioItem val$originalAudioItem;

    @Override
    public final void onDownloaded(ShoutcastInfo downloadresult)
    {
        this$0.showTrackInfo(val$originalAudioItem, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the stream URL in lastBadHtml; all other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    Audio44794$16(com.mellazo.qsas.s3rawy.Audio44794 audio44794, AudioItem audioitem)
    {
        this$0 = audio44794;
        val$originalAudioItem = audioitem;
    }
}
