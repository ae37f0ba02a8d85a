/*
 * Relative layout that covers the system window insets with a scrim drawable and leaves its
 * children where they are. The scrim is read from ScrimInsetsFrameLayout's styleable.
 * fitSystemWindows saves the insets and enables drawing, and draw paints top, bottom, left and
 * right strips after the children. Until insets and a scrim both exist, only the normal content is
 * drawn.
 */
package com.evronor.lautaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

        private Drawable scrim;
        private Rect insets;
        /**
         * Shared rect that is reset for each strip to avoid per-frame allocation.
         */
        private Rect scratchBounds = new Rect();
        private OnInsetsCallback insetsCallback;

        public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            readAttributes(context, attrs, 0);
        }

        public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            readAttributes(context, attrs, defStyle);
        }

        private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
            TypedArray array = context.obtainStyledAttributes(attrs,
                    R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
            if (array == null) {
                return;
            }

            // The first styleable attribute holds the scrim; it is null when the attribute is
            // missing.
            scrim = array.getDrawable(0);
            array.recycle();
            // Drawing is off until fitSystemWindows has run.
            setWillNotDraw(true);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (insets != null && scrim != null) {

                int sc = canvas.save();
                // Translating by the scroll offset keeps the strips fixed to the layout's edges.
                canvas.translate(getScrollX(), getScrollY());

                // status bar
                scratchBounds.set(0, 0, width, insets.top);
                scrim.setBounds(scratchBounds);
                scrim.draw(canvas);

                // bottom navigation bar
                scratchBounds.set(0, height - insets.bottom, width, height);
                scrim.setBounds(scratchBounds);
                scrim.draw(canvas);

                // left navigation bar
                scratchBounds.set(0, insets.top, insets.left, height - insets.bottom);
                scrim.setBounds(scratchBounds);
                scrim.draw(canvas);

                //right navigation bar
                scratchBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
                scrim.setBounds(scratchBounds);
                scrim.draw(canvas);

                canvas.restoreToCount(sc);
            }
        }


        @Override
        protected boolean fitSystemWindows(Rect insets) {
            // Copies the incoming rect and skips super, so no padding is added. Returning true
            // consumes the insets, and drawing is enabled only when there is a scrim.
            this.insets = new Rect(insets);
            setWillNotDraw(scrim == null);
            android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
            return true;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (scrim != null) {
                // The callback lets the drawable request redraws of this view; it is cleared again
                // on detach.
                scrim.setCallback(this);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (scrim != null) {
                scrim.setCallback(null);
            }
        }

        public void setOnInsetsCallback(OnInsetsCallback callback) {
            insetsCallback = callback;
        }

        public interface OnInsetsCallback {

        }
    }
