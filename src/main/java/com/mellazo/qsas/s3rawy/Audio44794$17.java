package com.mellazo.qsas.s3rawy;

/**
 * Closes dialog 3, fills the track-info fields for the captured item, then shows dialog 2.
 */
final class Audio44794$17 implements DialogCallback {
    final com.mellazo.qsas.s3rawy.Audio44794 this$0;
    final AudioItem val$originalAudioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        // Old state is cleared first so no field from a previous track carries over.
        Audio44794.clearTrackInfoState(this$0);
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
        Audio44794.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio44794.refreshTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    Audio44794$17(com.mellazo.qsas.s3rawy.Audio44794 audio44794, AudioItem audioitem)
    {
        this$0 = audio44794;
        val$originalAudioItem = audioitem;
    }
}
