/*
 * Bound to one Audio44788 activity and one item, it ends a pending track-info lookup that found no
 * tags. It drops the progress dialog, clears the pending task and track, fills the dialog fields
 * from the item, and opens the info dialog.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44788InfoWithoutTagsRunnable
  implements Runnable
{
  final Audio44788 owner;
  final AudioItem item;
  
  Audio44788InfoWithoutTagsRunnable(Audio44788 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Shows the info dialog with only the item's own title and description. Every looked-up field
    // is blank.
    this.owner.removeDialog(Audio44788.DIALOG_TRACK_INFO_PROGRESS_ID);
    this.owner.pendingTask = null;
    this.owner.pendingTrack = null;
    
    this.owner.trackInfoTitle         = this.item.title;
    this.owner.trackInfoArtist        = "";
    this.owner.trackInfoAlbum         = "";
    this.owner.trackInfoYear          = "";
    this.owner.trackInfoShoutcast     = "";
    this.owner.trackInfoDescription   = this.item.description;
    
    // Reset to 0 so no scroll offset from an earlier item carries over.
    this.owner.trackInfoScrollY = 0;
    
    // Set before showDialog, so the flag already holds when the dialog opens.
    this.owner.showingTrackInfo = true;
    
    this.owner.showDialog(Audio44788.DIALOG_TRACK_INFO_ID);
  }
}
