/*
 * Runnable that closes dialog 3, clears the activity's metadata task and pending track, and fills
 * the info fields from the item alone before opening dialog 2. Artist, year, album and details are
 * blanked, so no tags are shown for this item.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44784InfoWithoutTagsRunnable
        implements Runnable {
    final Audio44784 activity;
    final AudioItem item;

    Audio44784InfoWithoutTagsRunnable(final Audio44784 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        this.activity.metadataTask = null;
        // Unlike the track-info listener, the pending item is cleared before showingInfo is set true.
        this.activity.pendingTrack = null;
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoYear = "";
        this.activity.infoAlbum = "";
        this.activity.infoDetails = "";
        this.activity.infoUrl = this.item.uri;
        this.activity.trackInfoScrollY = 0;
        // showingInfo is already true when showDialog(2) is called.
        this.activity.showingInfo = true;
        this.activity.showDialog(2);
    }
}
