/*
 * Takes the result of a tag lookup for one item and copies it into the Audio44791 screen's
 * track-info fields, then replaces dialog 3 with dialog 2.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44791TrackInfoListener implements AudioInfoListener {

     final Audio44791 audio;
     final AudioItem item;

     Audio44791TrackInfoListener(Audio44791 a, AudioItem i) {
    audio = a;
    item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still leads to dialog 2, using the item's title and description with
        // blank artist, album and year.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        // The pending item is cleared only after every trackInfo field is set, just before
        // showDialog(2).
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
