/*
 * Listener that, when track tags for one item arrive, closes dialog 3 and clears the metadata
 * task. It fills the trackInfo fields, resets trackInfoScrollY to 0 and opens dialog 2.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44785TrackInfoListener implements AudioInfoListener {
    final Audio44785 audio;
    final AudioItem item;

    Audio44785TrackInfoListener(Audio44785 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        audio.metadataTask = null;

        audio.trackInfoTitle = item.title;
        // A null info gives empty artist, album and year, while the title and description still
        // come from the item.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Overwriting the shoutcast field with an empty string removes any value left by an
        // earlier lookup.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrack = null;
        audio.showDialog(2);
    }
}
