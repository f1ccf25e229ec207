/*
 * Copies a TrackInfo's artist, album and year for one item into the owning Audio44797, together
 * with the item's title and description, then swaps dialog 3 for dialog 2. The comment is always
 * emptied.
 */
package com.mellazo.qsas.s3rawy;

 final class Audio44797TrackInfoListener implements AudioInfoListener {
    final Audio44797 audio;
    final AudioItem item;

    Audio44797TrackInfoListener(Audio44797 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
   	 this.audio.removeDialog(3);
   	 // Clearing infoTask drops the finished lookup.
   	 audio.infoTask = null;
        audio.infoTitle = this.item.title;
        // A null trackInfo gives empty strings rather than nulls.
        if(trackInfo != null) {
       	 audio.infoArtist = trackInfo.artist;
       	 audio.infoAlbum = trackInfo.album;
       	 audio.infoYear = trackInfo.year;
        }
        else {
       	 audio.infoArtist = "";
       	 audio.infoAlbum = "";
       	 audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        // infoLoaded becomes true only after every info field has been written.
        audio.infoLoaded = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
