/*
 * Listener that, once track tags for one item arrive, closes dialog 3 and clears the pending task.
 * It fills the trackInfo fields from the tags and the item, then opens dialog 2.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44786TrackInfoListener implements AudioInfoListener {
    final Audio44786 outer;

    final AudioItem item;

    Audio44786TrackInfoListener(Audio44786 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        // With a null trackinfo, artist, album and year are set to empty strings rather than
        // keeping values from an earlier item.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // pendingItem is cleared only after the fields and the flag are set, just before the
        // dialog opens.
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
