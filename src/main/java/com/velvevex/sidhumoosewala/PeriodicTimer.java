/*
 * Keeps a fixed 500 ms rhythm by reposting one Runnable on a main-looper Handler, with the running
 * flag gating each run.
 */
package com.velvevex.sidhumoosewala;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms while started. The first run comes 500 ms after
 * start(); start() while running changes nothing, and stop() drops the pending run.
 */
public class PeriodicTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag is checked again here so that, after stop(), no tick runs the task or posts
            // the next one.
            if (PeriodicTimer.this.running) {
                PeriodicTimer.this.task.run();
                // The next run is posted after the task returns, so the gap between runs is 500 ms
                // plus the task's own running time.
                PeriodicTimer.this.handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public PeriodicTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!this.running) {
            this.running = true;
            this.handler.postDelayed(this.tick, INTERVAL_MS);
        }
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }
}
