/*
 * Runnable that shows dialog 2 for an item without tag data. It closes dialog 3, clears the
 * pending task and item, and takes the title and description from the item. Artist, album, year
 * and shoutcast are blanked.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44786InfoWithoutTagsRunnable implements Runnable {
    final Audio44786 outer;

    final AudioItem item;

    Audio44786InfoWithoutTagsRunnable(Audio44786 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
