package com.mellazo.qsas.s3rawy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups behind the screens' toolbar colours: the toolbar theme, its text colour and a
 * dimmed variant of a colour for controls that are off.
 */
public class ThemeUtils {

    /**
     * The resource an attribute of the context's theme points to, such as the style that
     * R.attr.toolbar_theme names. 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * The context with a theme style laid over its own theme.
     */
    public static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour with the alpha of the theme's disabled controls, for indicators that are off.
     */
    public static int getSecondaryColor(Context themed, int color) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float disabledAlpha = values.getFloat(0, 0.5f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(color) * disabledAlpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour an attribute of the context's theme holds; a colour list gives its default
     * colour. 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
