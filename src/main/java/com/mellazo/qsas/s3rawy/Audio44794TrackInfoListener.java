/*
 * Receives the tag lookup result for one AudioItem and copies it into the owner's track-info
 * fields before reopening the info dialog. Title and description always come from the item itself;
 * only artist, album and year come from the result.
 */
package com.mellazo.qsas.s3rawy;

/**
 * Closes dialog 3, fills the track-info fields for the captured item, then shows dialog 2.
 */
final class Audio44794TrackInfoListener implements AudioInfoListener {
    final Audio44794 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        // The finished fetch is cleared first.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so no earlier track's values remain.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so the info dialog opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfoItem = null;
        owner.showDialog(2);
    }

    Audio44794TrackInfoListener(Audio44794 audio44794, AudioItem audioitem)
    {
        owner = audio44794;
        item = audioitem;
    }
}
