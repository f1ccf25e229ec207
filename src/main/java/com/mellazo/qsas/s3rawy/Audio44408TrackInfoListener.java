/*
 * Handles a finished tag read for one item. It removes dialog 3 and clears the task, then copies
 * artist, album and year from the TrackInfo, or blanks them when it is null. It takes the title
 * and description from the item, resets the scroll and clears trackInfoItem before showing dialog
 * 2.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44408TrackInfoListener
  implements AudioInfoListener
{
  final Audio44408 owner;
  final AudioItem item;
  
  Audio44408TrackInfoListener(Audio44408 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.trackInfoItem = null;
    owner.showDialog(2);
  }
}
