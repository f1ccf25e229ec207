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
    Audio44408.access$5300(this$0);
    Audio44408.access$5500(this$0);
    
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    
    Audio44408.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
