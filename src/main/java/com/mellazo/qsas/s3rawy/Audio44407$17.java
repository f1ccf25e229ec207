package com.mellazo.qsas.s3rawy;

// Anonymous inner class for track info download:
final class Audio44407$17 implements DialogCallback {
    final AudioItem item;
    final Audio44407 audio;

    Audio44407$17(Audio44407 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDialogResult(TrackInfo trackInfo) {
        //  Remove the Progress dialog:
        audio.removeDialog(3);
        // All track info fields are overwritten below, so the dialog never shows values left over
        // from an earlier track.
        audio.cancelUpdateHandler();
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
        audio.setPausedState();
        audio.showingTrackInfo = true;
        // Disconnects only after the paused state is set and the fields are filled in, just before
        // the dialog is shown.
        audio.disconnectFromService();

        //  Show the track info dialog:
        audio.showDialog(2);
    }
}
