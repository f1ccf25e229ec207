package com.mellazo.qsas.s3rawy;

/**
 * Shows the track dialog using only the item's title and description. Artist, album, artwork and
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
        Audio44404.access$5300(this.outer);
        Audio44404.access$5500(this.outer);
        this.outer.trackTitle = this.audioItem.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackArtworkUrl = "";
        this.outer.trackDetails = "";
        this.outer.trackDescription = this.audioItem.description;
        // The fields are assigned before showDialog(2) is called.
        Audio44404.access$5100(this.outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
