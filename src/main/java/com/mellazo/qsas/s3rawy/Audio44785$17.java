package com.mellazo.qsas.s3rawy;

final class Audio44785$17 implements AudioInfoListener {
    final Audio44785 audio;
    final AudioItem item;

    Audio44785$17(Audio44785 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills every track-info field before the views are refreshed and dialog 2
     * is shown. A null info leaves artist, album and year empty.
     */
    @Override
    public final void onInfoLoaded(final TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();

        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoControls();
        audio.showDialog(2);
    }
}
