/*
 * Text view that always reports itself focused and forwards only focus gains, so its
 * focus-dependent behaviour never stops.
 */
package com.evronor.lautaru;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Always true, so TextView features that depend on focus, such as a marquee, keep running
     * without real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Focus loss is never passed on, so TextView never handles losing focus.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * Losing window focus is likewise ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
