package com.mellazo.qsas.s3rawy;

final class Audio44788$18
  implements Runnable
{
  final Audio44788 this$0;
  final AudioItem val$item;
  
  Audio44788$18(Audio44788 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    // Shows the info dialog with only the item's own title and description. Every looked-up field
    // is blank.
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingTrack = null;
    
    this.this$0.trackInfoTitle         = this.val$item.title;
    this.this$0.trackInfoArtist        = "";
    this.this$0.trackInfoAlbum         = "";
    this.this$0.trackInfoYear          = "";
    this.this$0.trackInfoShoutcast     = "";
    this.this$0.trackInfoDescription   = this.val$item.description;
    
    this.this$0.trackInfoScrollY = 0;
    
    this.this$0.showingTrackInfo = true;
    
    this.this$0.showDialog(2);
  }
}
