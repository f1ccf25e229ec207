/*
 * Runnable that removes dialog 3 from the Audio44793 screen and shows a long toast saying the
 * track info could not be obtained.
 */
package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44793TrackInfoFailedRunnable implements Runnable {
  final Audio44793 audio;

  Audio44793TrackInfoFailedRunnable(final Audio44793 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
