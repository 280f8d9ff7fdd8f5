package com.brameto.laguarmadamp3offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis on the main thread. The owner starts it by posting task to
 * handler and setting running; task posts itself again after each run while running stays true.
 */
public class RepeatingTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis;
    boolean running;
    final Runnable task;

    public RepeatingTimer(Runnable action) {
        this(action, 500L);
    }

    public RepeatingTimer(final Runnable action, long delayMillis) {
        this.delayMillis = delayMillis;
        this.task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, RepeatingTimer.this.delayMillis);
                }
            }
        };
    }
}
