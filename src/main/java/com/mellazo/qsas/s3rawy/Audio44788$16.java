package com.mellazo.qsas.s3rawy;

final class Audio44788$16
  implements StreamMetadataTask.DownloadListener
{
  final Audio44788 this$0;
  final AudioItem val$item;
  
  Audio44788$16(Audio44788 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onDownloaded(ShoutcastInfo result)
  {
    this.this$0.describeAndShow(this.val$item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message. Any other error is dropped and nothing is shown.
    if ((code == -3) || (code == -1)) {
      this.this$0.lastBadHtml = message;
    }
  }
}
