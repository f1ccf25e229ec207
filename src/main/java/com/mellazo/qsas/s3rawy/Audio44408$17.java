package com.mellazo.qsas.s3rawy;

final class Audio44408$17
  implements AudioInfoListener
{
  final Audio44408 this$0;
  final AudioItem item;
  
  Audio44408$17(Audio44408 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    
    this$0.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Blanked rather than left alone, so the dialog never shows the previous item's artist,
      // album or year.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.trackInfoItem = null;
    // All fields are assigned before showDialog(2), so the dialog is built from this item's info.
    this$0.showDialog(2);
  }
}
