package com.mellazo.qsas.s3rawy;

final class Audio44788$17
  implements AudioInfoListener
{
  final Audio44788 this$0;
  final AudioItem val$item;
  
  Audio44788$17(Audio44788 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog is removed before the info dialog is shown.
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    
    this.this$0.trackInfoTitle = this.val$item.title;
    // With no result, artist, album and year are blanked so values from an earlier track are not
    // shown.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum  = trackInfo.album;
      this.this$0.trackInfoYear   = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast    = "";
    this.this$0.trackInfoDescription  = this.val$item.description;
    
    // The scroll position is reset before showDialog, so the dialog opens at the top.
    this.this$0.trackInfoScrollY = 0;
    
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrack = null;
    this.this$0.showDialog(2);
  }
}
