package com.mellazo.qsas.s3rawy;

/**
 * Hands Shoutcast info for one item back to the Audio44408 instance that created this listener.
 */
final class Audio44408$16
  implements StreamMetadataTask.DownloadListener
{
  final Audio44408 this$0;
  final AudioItem item;
  
  Audio44408$16(Audio44408 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(ShoutcastInfo info)
  {
    this$0.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String html, int status)
  {
    // keep the returned HTML for these result codes
    if ((status == -3) || (status == -1)) {
      this$0.lastBadHtml = html;
    }
  }
}
