/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be got.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44408TrackInfoFailedRunnable
  implements Runnable
{
  final Audio44408 owner;
  
  Audio44408TrackInfoFailedRunnable(Audio44408 audio)
  {
    owner = audio;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
