/*
 * Runnable that shows dialog 2 for an item using only the item's own title and description, with
 * artist, album, year and stream text left blank, after it removes dialog 3 and drops the pending
 * task.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44791InfoWithoutTagsRunnable implements Runnable {

     final Audio44791 audio;
     final AudioItem item;

     Audio44791InfoWithoutTagsRunnable(Audio44791 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        // The pending item is cleared before the fields are filled, unlike in Audio44791TrackInfoListener.
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset starts again at 0 for each item.
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
