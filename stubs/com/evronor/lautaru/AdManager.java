package com.evronor.lautaru;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ad, and
 * leaves the ad slot empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the slot; the slot stays empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the loaded ads; there are none. */
    public static void refresh() {
    }
}
