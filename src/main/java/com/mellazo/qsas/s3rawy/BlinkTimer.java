package com.mellazo.qsas.s3rawy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period until stopped; the screens blink the time
 * label with it while playback is paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The first tick comes one period later. Starting a running timer changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    /**
     * Stopping a stopped timer changes nothing.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
