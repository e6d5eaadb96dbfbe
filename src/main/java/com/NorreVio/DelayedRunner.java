package com.NorreVio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every delayMillis, from when it is posted until stop().
 */
final class DelayedRunner {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis;
    final Runnable runnable;
    boolean running;

    DelayedRunner(Runnable task) {
        this(task, 500L);
    }

    DelayedRunner(final Runnable task, long delayMillis) {
        this.delayMillis = delayMillis;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, DelayedRunner.this.delayMillis);
            }
        };
    }

    void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
