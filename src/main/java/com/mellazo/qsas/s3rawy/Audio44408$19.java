package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44408$19
  implements Runnable
{
  final Audio44408 this$0;
  
  Audio44408$19(Audio44408 audio)
  {
    this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
