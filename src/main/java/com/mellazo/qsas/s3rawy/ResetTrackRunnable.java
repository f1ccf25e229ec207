package com.mellazo.qsas.s3rawy;

/**
 * Shows the track dialog using only the item's title and description. Artist, album, year and
 * details are all cleared.
 */
final class ResetTrackRunnable implements Runnable
{
    final Audio44404 outer;
    final AudioItem audioItem;
    
    ResetTrackRunnable(final Audio44404 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackTitle = this.audioItem.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackDetails = "";
        this.outer.trackDescription = this.audioItem.description;
        // The fields are assigned before showDialog(2) is called.
        this.outer.trackInfoScrollY = 0;
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
