/*
 * Receives the result of a track-info lookup for an Audio44788 activity. It closes the progress
 * dialog, clears pendingTask and pendingTrack, and copies the item's title and description plus
 * the looked-up artist, album and year into the activity's fields. A null TrackInfo leaves artist,
 * album and year empty, and trackInfoShoutcast is always set empty. It then sets showingTrackInfo
 * and shows the track-info dialog.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44788TrackInfoListener
  implements AudioInfoListener
{
  final Audio44788 owner;
  final AudioItem item;
  
  Audio44788TrackInfoListener(Audio44788 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(Audio44788.DIALOG_TRACK_INFO_PROGRESS_ID);
    this.owner.pendingTask = null;
    
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum  = trackInfo.album;
      this.owner.trackInfoYear   = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast    = "";
    this.owner.trackInfoDescription  = this.item.description;
    
    // The scroll position is reset before showDialog, so the dialog opens at the top.
    this.owner.trackInfoScrollY = 0;
    
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrack = null;
    this.owner.showDialog(Audio44788.DIALOG_TRACK_INFO_ID);
  }
}
