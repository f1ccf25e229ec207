package com.mellazo.qsas.s3rawy;

import android.widget.Toast;

final class Audio44789$19 implements Runnable {
    final Audio44789 this$0;

    Audio44789$19(Audio44789 audio44789) {
        this.this$0 = audio44789;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 without touching the track-info fields; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
