/*
 * Application subclass that installs MultiDex, publishes its context and resources through static
 * fields, initializes AppInitializer, AdManager and the AppRate rating prompt, and reports app
 * foreground and background changes. A lifecycle callback counts started activities in
 * activityCount. The 0-to-1 and 1-to-0 transitions call the static foregroundListener, whose
 * default forwards to notifyForegroundChanged and from there to AdManager2.
 */
package com.mellazo.qsas.s3rawy;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

    /**
     * Public and not final, so other code may replace it or set it to null. Replacing it stops the
     * AdManager2 calls, and the callbacks below skip a null listener.
     */
    public static ForegroundListener foregroundListener = new ForegroundListener() {
        @Override
        public void onForegroundChanged(boolean isForeground) {
            notifyForegroundChanged(isForeground);
        }
    };
    /**
     * Null until onCreate runs, so getAppContext returns null before then, and so would the
     * context passed to onBackground if it were reached that early.
     */
    private static Context appContext;
    private static Resources resources;

    public static Context getAppContext() {
        return appContext;
    }

    static void notifyForegroundChanged(boolean isForeground) {
        if (isForeground) {
            AdManager2.onForeground();
        } else {
            AdManager2.onBackground(appContext);
        }
    }

    /**
     * Started minus stopped activities, so switching screens keeps it above zero. For example, A
     * starts (1, foreground reported), B starts (2), A stops (1), and only B stopping (0) reports
     * background.
     */
    public int activityCount = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so classes in secondary dex files
        // can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public final void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {

            }

            @Override
            public final void onActivityDestroyed(final Activity activity) {

            }

            @Override
            public final void onActivityPaused(final Activity activity) {

            }

            @Override
            public final void onActivityResumed(final Activity activity) {

            }

            @Override
            public final void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {

            }

            @Override
            public final void onActivityStarted(final Activity activity) {
                activityCount++;
                if (activityCount == 1) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(true);
                    }
                }
            }

            @Override
            public final void onActivityStopped(final Activity activity) {
                activityCount--;
                if (activityCount == 0) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(false);
                    }
                }
            }
        });

        AndromoApplication.resources = getResources();
        AndromoApplication.appContext = getApplicationContext();

        AppInitializer.initialize();
        AdManager.initialize(this);

        // Record the install date on the first launch, then count this launch.
        AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(1).setMessage(R.string.rate_popup_text).monitor();
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }
}
