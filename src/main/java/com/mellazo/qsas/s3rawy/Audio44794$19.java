package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44794$19 implements Runnable {
    final com.mellazo.qsas.s3rawy.Audio44794 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio44794$19(com.mellazo.qsas.s3rawy.Audio44794 audio44794)
    {
        this$0 = audio44794;
    }
}
