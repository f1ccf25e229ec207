/*
 * Closes dialog 3 and opens dialog 2 with only the item's title and description, blanking artist,
 * album, year and shoutcast so values from an earlier item do not show.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44785InfoWithoutTagsRunnable implements Runnable {
    final Audio44785 audio;
    final AudioItem item;

    Audio44785InfoWithoutTagsRunnable(Audio44785 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so dialog 2 opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
