/*
 * Runnable that shows the track info of one item using only the item's own title and description.
 * It removes dialog 3, clears the owner's pending task and item, blanks the artist, album, year
 * and stream fields, resets the scroll and shows dialog 2.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44408InfoWithoutTagsRunnable
  implements Runnable
{
  final Audio44408 owner;
  final AudioItem item;
  
  Audio44408InfoWithoutTagsRunnable(Audio44408 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
