/*
 * Fills the owning Audio44797's info fields from the item's title and description alone, with
 * artist, album, year and comment emptied, then swaps dialog 3 for dialog 2.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44797InfoWithoutTagsRunnable implements Runnable {
    final Audio44797 audio;
    final AudioItem item;

    Audio44797InfoWithoutTagsRunnable(Audio44797 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void run() {
   	 this.audio.removeDialog(3);
 		audio.infoTask = null;
 		audio.trackInfoItem = null;
        audio.infoTitle = this.item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = this.item.description;
        // Every field is set before showDialog(2) is called.
        audio.trackInfoScrollY = 0;
        audio.infoLoaded = true;
        audio.showDialog(2);
    }
}
