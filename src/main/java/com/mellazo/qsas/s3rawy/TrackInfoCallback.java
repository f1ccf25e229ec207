/*
 * Track info callback for one AudioItem. It removes dialog 3, clears pendingTask and pendingItem,
 * fills the Audio44404 track fields and then shows dialog 2.
 */
package com.mellazo.qsas.s3rawy;

final class TrackInfoCallback implements AudioInfoListener
{
    final Audio44404 outer;
    final AudioItem audioItem;
    
    TrackInfoCallback(final Audio44404 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        // Title and description always come from the AudioItem, never from trackInfo.
        this.outer.trackTitle = this.audioItem.title;
        // A null trackInfo clears artist, album and year to empty strings, so values from the
        // previous track are not kept.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        // Details are cleared whether or not trackInfo is null, and the scroll position resets to
        // 0 for the new track.
        this.outer.trackDetails = "";
        this.outer.trackDescription = this.audioItem.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
