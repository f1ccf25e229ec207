package com.mellazo.qsas.s3rawy;

import android.content.Context;

/**
 * The app's display name, which the screens share when the track gives no text. A screen keeps
 * the name's string resource id, -1 until it has chosen one.
 */
public class AppInfo {

    public static int getDefault(Context context) {
        return R.string.app_name;
    }

    /**
     * The name for the resource id; -1 or 0 gives the default name.
     */
    public static String getName(Context context, int nameResId) {
        if (nameResId == -1 || nameResId == 0) {
            nameResId = getDefault(context);
        }
        return context.getString(nameResId);
    }
}
