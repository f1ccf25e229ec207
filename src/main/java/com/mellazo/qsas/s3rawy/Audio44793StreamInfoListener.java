/*
 * Passes a finished stream metadata download for one item to Audio44793.showTrackInfoAsync, and
 * stores the text of a -3 or -1 error.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44793StreamInfoListener implements StreamMetadataTask.DownloadListener {
  final Audio44793 audio;
  final AudioItem item;

  Audio44793StreamInfoListener(final Audio44793 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(final ShoutcastInfo downloadResult) {
    this.audio.showTrackInfoAsync(this.item, downloadResult);
  }

  @Override
  public final void onError(final String requestUrl, final int status) {
    // Any other status leaves lastBadHtml as it was.
    if (status == -3 || status == -1) {
      this.audio.lastBadHtml = requestUrl;
    }
  }
}
