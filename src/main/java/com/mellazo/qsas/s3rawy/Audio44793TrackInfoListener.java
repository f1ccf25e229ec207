/*
 * Copies the result of a tag lookup for one item into the Audio44793 screen's track-info fields,
 * then shows dialog 2 in place of dialog 3.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44793TrackInfoListener implements AudioInfoListener {
  final Audio44793 audio;
  final AudioItem item;

  Audio44793TrackInfoListener(final Audio44793 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Uses the same dialog ids as Audio44793InfoWithoutTagsRunnable: 3 is removed before 2 is shown.
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null TrackInfo still shows dialog 2, using the item's title and description with blank
    // artist, album and year.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The stream field is always blank on this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
