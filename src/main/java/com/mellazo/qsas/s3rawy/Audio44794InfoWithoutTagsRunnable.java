package com.mellazo.qsas.s3rawy;

/**
 * Shows the track-info dialog with only the item's own title and description. Unlike the TrackInfo
 * callback, it clears the pending item before the fields are set.
 */
final class Audio44794InfoWithoutTagsRunnable implements Runnable {
    final Audio44794 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        return;
    }

    Audio44794InfoWithoutTagsRunnable(Audio44794 audio44794, AudioItem audioitem)
    {
        owner = audio44794;
        item = audioitem;
    }
}
