package com.evronor.lautaru;

/** The app's resources that the layouts read by reference. */
public final class AppResources {
    public static final class ResourceStyleables {
        /** The scrim drawable comes first, as the ScrimInsets layouts read it at index 0. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
