package com.mellazo.qsas.s3rawy;

/**
 * Download callback for the track-info lookup of one AudioItem.
 */
final class Audio44794StreamInfoListener implements StreamMetadataTask.DownloadListener {
    final Audio44794 owner;
    final AudioItem item;

    @Override
    public final void onDownloaded(ShoutcastInfo downloadresult)
    {
        owner.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the stream URL in lastBadHtml; all other codes are ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    Audio44794StreamInfoListener(Audio44794 audio44794, AudioItem audioitem)
    {
        owner = audio44794;
        item = audioitem;
    }
}
