/*
 * Robolectric checks of app-wide behaviour. They cover the application's onCreate writing the rate
 * library's install date and launch count to that library's preference file, and the static
 * foreground flag on AdManager2 following an activity's start and stop. They also check
 * AspectRatioImageView sizing a 2:1 image from whichever side its fitMode names. The first test
 * resets the library's singleton and preferences itself, so it can call onCreate twice.
 */
package com.mellazo.qsas.s3rawy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void startRecordsInstallDateAndCountsLaunches() throws Exception {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        assertNotNull(AndromoApplication.getAppContext());
        // The rate library keeps one instance per process; the test JVM holds several
        // applications in turn, so the test starts it afresh for this one.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Emptying the file means the next onCreate is counted as launch 1.
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        rate.edit().clear().commit();

        // The runner has already created the application, so this call is the first launch the
        // cleared preferences see.
        app.onCreate();
        long installDate = rate.getLong("android_rate_install_date", 0L);
        assertTrue(installDate > 0L);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        // The count goes to 2 while the date stays the same, so the date is written only when the
        // file has none.
        app.onCreate();
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
        assertEquals(installDate, rate.getLong("android_rate_install_date", 0L));
    }

    @Test
    public void activityCountingReportsForegroundAndBackground() {
        // The flag is static, so it is cleared first; the true read after setup then comes from
        // this activity.
        AdManager2.inForeground = false;
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(AdManager2.inForeground);
        // Pause then stop, as the system does when the activity leaves the screen.
        home.pause().stop();
        assertFalse(AdManager2.inForeground);
    }

    @Test
    public void aspectRatioImageViewFitsWidthOrHeight() {
        AspectRatioImageView byWidth = imageView("width");
        // The width is exact at 300 and the height may go up to 1000; the 200x100 bitmap's 2:1
        // ratio gives 300*100/200 = 150.
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = imageView("height");
        // The height is exact at 300 and the width is capped at 1000; the ratio gives 300*200/100
        // = 600.
        byHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(600, byHeight.getMeasuredWidth());
        assertEquals(300, byHeight.getMeasuredHeight());
    }

    private static AspectRatioImageView imageView(String fitMode) {
        // fitMode is passed as its string value, as a layout file would give it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fitMode).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setAdjustViewBounds(true);
        // The 200x100 bitmap gives the 2:1 ratio that both expected sizes come from.
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }
}
