package com.mellazo.qsas.s3rawy;

// Anonymous inner class for track info download:
final class Audio44407InfoWithoutTagsRunnable implements Runnable {
    final AudioItem item;
    final Audio44407 audio;

    Audio44407InfoWithoutTagsRunnable(Audio44407 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        //  Remove the Progress dialog:
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        // With no track info, only the title and description come from the item; every other field
        // is blanked.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        //  Use default description from item:
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        //  Show the track info dialog:
        audio.showDialog(2);
    }
}
