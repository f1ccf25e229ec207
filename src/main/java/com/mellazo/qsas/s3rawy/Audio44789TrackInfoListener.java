/*
 * Receives a finished track lookup for one item. onTrackInfo closes dialog 3 and clears the
 * pending task. It copies artist, album and year from a non-null TrackInfo, or blanks them on
 * null, and resets the remaining fields. Then it marks the info as showing and shows dialog 2.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44789TrackInfoListener implements AudioInfoListener {
    final Audio44789 owner;
    final AudioItem item;

    Audio44789TrackInfoListener(Audio44789 audio44789, AudioItem audioitem) {
        this.owner = audio44789;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;

        this.owner.trackInfoTitle = this.item.title;

        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared here. The description comes from the item, not from the loaded info.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;

        this.owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, later than in
        // Audio44789InfoWithoutTagsRunnable.
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }
}
