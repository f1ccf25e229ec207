/*
 * Listener that receives track tags for one item. It closes dialog 3, clears the metadata task and
 * copies the item's title and URI, plus any tags, into the activity's info fields. It then opens
 * dialog 2.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44784TrackInfoListener
        implements AudioInfoListener {
    final Audio44784 activity;
    final AudioItem item;

    Audio44784TrackInfoListener(final Audio44784 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.infoTitle = this.item.title;
        // A null trackInfo is accepted. Artist, year and album then become empty strings, while
        // the title and URL still come from the item.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoYear = trackInfo.year;
            this.activity.infoAlbum = trackInfo.album;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoYear = "";
            this.activity.infoAlbum = "";
        }
        // Details are always blank on this path, whether or not tags arrived.
        this.activity.infoDetails = "";
        this.activity.infoUrl = this.item.uri;
        // The scroll position is reset before dialog 2 opens, so it shows the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingInfo = true;
        this.activity.pendingTrack = null;
        this.activity.showDialog(2);
    }
}
