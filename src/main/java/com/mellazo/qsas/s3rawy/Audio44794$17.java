package com.mellazo.qsas.s3rawy;

/**
 * Closes dialog 3, fills the track-info fields for the captured item, then shows dialog 2.
 */
final class Audio44794$17 implements AudioInfoListener {
    final com.mellazo.qsas.s3rawy.Audio44794 this$0;
    final AudioItem val$originalAudioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        // The finished fetch is cleared first.
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$originalAudioItem.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$originalAudioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.gettingTrackInfoItem = null;
        this$0.showDialog(2);
    }

    Audio44794$17(com.mellazo.qsas.s3rawy.Audio44794 audio44794, AudioItem audioitem)
    {
        this$0 = audio44794;
        val$originalAudioItem = audioitem;
    }
}
