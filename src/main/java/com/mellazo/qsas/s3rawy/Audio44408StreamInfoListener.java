/*
 * Download listener for one item's stream metadata. A finished download passes the item and its
 * ShoutcastInfo to the owner's showTrackInfo. An error stores the given string in lastBadHtml, but
 * only for codes -3 and -1.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44408StreamInfoListener
  implements StreamMetadataTask.DownloadListener
{
  final Audio44408 owner;
  final AudioItem item;
  
  Audio44408StreamInfoListener(Audio44408 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(ShoutcastInfo info)
  {
    owner.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String html, int status)
  {
    // keep the returned HTML for these result codes
    if ((status == -3) || (status == -1)) {
      owner.lastBadHtml = html;
    }
  }
}
