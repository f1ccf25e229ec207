package com.mellazo.qsas.s3rawy;

// Anonymous inner class for track info download:
final class Audio44407TrackInfoListener implements AudioInfoListener {
    final AudioItem item;
    final Audio44407 audio;

    Audio44407TrackInfoListener(Audio44407 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        //  Remove the Progress dialog:
        audio.removeDialog(3);
        // All track info fields are overwritten below, so the dialog never shows values left over
        // from an earlier track.
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared here, even when track info was received.
        audio.trackInfoShoutcast = "";
        //  Use default description from item:
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending item is cleared only after the scroll is reset and the fields are filled in,
        // just before the dialog is shown.
        audio.pendingItem = null;

        //  Show the track info dialog:
        audio.showDialog(2);
    }
}
