/*
 * Posted runnable that removes the Audio44788 track-info progress dialog and then shows a long
 * toast saying the track info could not be fetched.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44788TrackInfoFailedRunnable
  implements Runnable
{
  final Audio44788 owner;
  
  Audio44788TrackInfoFailedRunnable(Audio44788 audio)
  {
    this.owner = audio;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio44788.DIALOG_TRACK_INFO_PROGRESS_ID);
    
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
