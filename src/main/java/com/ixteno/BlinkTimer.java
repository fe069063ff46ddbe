package com.ixteno;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started, to blink a view.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            public void run() {
                task.run();
                // The tick posts itself again after each run, so it repeats until stop removes it.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts blinking; does nothing while it already blinks. */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes half a second after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        // Drops the pending tick. start can be called again afterwards.
        handler.removeCallbacks(tick);
    }
}
