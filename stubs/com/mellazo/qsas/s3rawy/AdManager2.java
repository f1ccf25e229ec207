/*
 * Stand-in for the ad SDK's foreground/background tracker, which can't be had here. It keeps the
 * last state it was told, and does nothing else.
 */
package com.mellazo.qsas.s3rawy;

import android.content.Context;

public class AdManager2 {

    static volatile boolean inForeground;

    static void onForeground() {
        inForeground = true;
    }

    static void onBackground(Context context) {
        inForeground = false;
    }
}
