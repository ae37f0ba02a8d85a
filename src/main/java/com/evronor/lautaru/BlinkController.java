package com.evronor.lautaru;

import android.os.Handler;

public class BlinkController {
    public final Handler handler = new Handler();
    public Runnable runnable;
    public long delay = 500;
    public boolean running;
    public BlinkController(Runnable action) { runnable = action; }
}
