/*
 * Listens for one item's stream metadata download. A result is passed, with the item, to
 * describeAndShow on the Audio44788 instance. Only codes -3 and -1 save the error message in
 * lastBadHtml.
 */
package com.mellazo.qsas.s3rawy;

final class Audio44788StreamInfoListener
  implements StreamMetadataTask.DownloadListener
{
  final Audio44788 owner;
  final AudioItem item;
  
  Audio44788StreamInfoListener(Audio44788 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(ShoutcastInfo result)
  {
    this.owner.describeAndShow(this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.owner.lastBadHtml = message;
    }
  }
}
