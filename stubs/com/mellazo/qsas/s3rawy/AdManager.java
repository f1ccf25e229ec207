/*
 * Stand-in for the ad SDK's manager, which can't be had here. It loads no ads: the screens'
 * ad container stays empty.
 */
package com.mellazo.qsas.s3rawy;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class AdManager {

    static void initialize(Context context) {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
