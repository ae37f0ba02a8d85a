/*
 * Keeps one self-reposting runnable on the main looper; clearing running ends the cycle at its
 * next turn, not at once.
 */
package com.evronor.lautaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every {@link #delay} milliseconds once {@link #runnable} is posted on
 * {@link #handler}, for as long as {@link #running} stays true.
 */
public class BlinkController {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long delay = 500;
    public boolean running;

    public BlinkController(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    // Reposts this wrapper, not the action, and reads delay each time, so a
                    // changed delay applies from the next tick.
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
