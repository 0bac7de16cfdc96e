package com.dortario.burungnuri;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delay milliseconds on the main looper while scheduled is set. Callers post
 * runnable once and set scheduled; removing the callbacks and clearing scheduled stops it.
 */
public class BlinkScheduler {
    final Handler handler = new Handler(Looper.getMainLooper());
    long delay = 500;
    boolean scheduled;
    final Runnable runnable;

    public BlinkScheduler(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (scheduled) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
