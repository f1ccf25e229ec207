package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44788$19
  implements Runnable
{
  final Audio44788 this$0;
  
  Audio44788$19(Audio44788 audio)
  {
    this.this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    
    // Only the progress dialog is closed. The stored track fields stay as they were.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
