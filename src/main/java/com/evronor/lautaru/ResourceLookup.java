/*
 * Reads the app's label from the package manager and the accent colour by resolving the theme
 * attribute through ThemeAttrs.
 */
package com.evronor.lautaru;

import android.content.Context;

/** Looks up the app's name and colours. */
public final class ResourceLookup {
    private ResourceLookup() {
    }

    /** The app's label; the colour argument does not change it. */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's colorAccent. */
    public static int getAccentColor(Context context) {
        // The colour is looked up by the resource id that colorAccent names in the theme.
        return context.getResources().getColor(ThemeAttrs.getThemeAttr(context, R.attr.colorAccent));
    }
}
