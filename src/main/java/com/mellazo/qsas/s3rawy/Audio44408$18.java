package com.mellazo.qsas.s3rawy;

/**
 * Shows track info for one item using only its title and description, with every other field
 * blanked.
 */
final class Audio44408$18
  implements Runnable
{
  final Audio44408 this$0;
  final AudioItem item;
  
  Audio44408$18(Audio44408 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoItem = null;
    
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
