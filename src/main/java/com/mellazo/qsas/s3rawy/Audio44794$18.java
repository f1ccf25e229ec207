package com.mellazo.qsas.s3rawy;

/**
 * Shows the track-info dialog with only the item's own title and description. Unlike the TrackInfo
 * callback, it clears the pending item before the fields are set.
 */
final class Audio44794$18 implements Runnable {
    final com.mellazo.qsas.s3rawy.Audio44794 this$0;
    final AudioItem val$originalAudioItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = val$originalAudioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$originalAudioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        return;
    }

    Audio44794$18(com.mellazo.qsas.s3rawy.Audio44794 audio44794, AudioItem audioitem)
    {
        this$0 = audio44794;
        val$originalAudioItem = audioitem;
    }
}
