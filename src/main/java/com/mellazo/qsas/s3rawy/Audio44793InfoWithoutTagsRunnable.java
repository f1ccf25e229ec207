package com.mellazo.qsas.s3rawy;

final class Audio44793InfoWithoutTagsRunnable implements Runnable {
  final Audio44793 audio;
  final AudioItem item;

  Audio44793InfoWithoutTagsRunnable(final Audio44793 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    // Unlike Audio44793TrackInfoListener, the pending item is cleared right after the task, before the fields below
    // are filled.
    this.audio.pendingItem = null;

    this.audio.trackInfoTitle = this.item.title;
    // Only the item's title and description are shown; all looked-up fields stay blank.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
