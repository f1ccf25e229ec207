/*
 * Closes dialog 3 on Audio44789 and drops its pending trackInfoTask and trackInfoItem. It then
 * fills the track-info fields from the item's title and description, blanks every other field, and
 * shows dialog 2.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44789InfoWithoutTagsRunnable implements Runnable {
    final Audio44789 owner;
    final AudioItem item;

    Audio44789InfoWithoutTagsRunnable(Audio44789 audio44789, AudioItem audioitem) {
        this.owner = audio44789;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // The item is cleared before the fields are filled. Audio44789TrackInfoListener clears it
        // only just before showDialog(2).
        this.owner.trackInfoItem = null;

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
