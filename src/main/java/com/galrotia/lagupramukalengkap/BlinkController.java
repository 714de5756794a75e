/*
 * Calls the step every 500 ms on the main looper through a tick that reposts itself after each run
 * until stop removes it.
 */
package com.galrotia.lagupramukalengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step twice a second on the main thread until stopped.
 */
public class BlinkController {
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    public void start() {
        // Clearing a pending tick first keeps repeated starts to one chain; the first step waits a
        // full interval, not running at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
