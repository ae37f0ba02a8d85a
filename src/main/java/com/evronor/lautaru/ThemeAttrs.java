/*
 * Resolves attributes against a context's theme: resource ids for attributes that name resources,
 * colours through a one-attribute styled array with a fallback, and a theme wrapper over a
 * context.
 */
package com.evronor.lautaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values of the current theme. */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource id that the theme attribute names, or 0 when the theme does not set it. */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final value; when that value is a
        // literal rather than a resource, resourceId is 0 as well.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context with the theme laid over its own. */
    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's android:textColorPrimary. */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's android:textColorSecondary, or the fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The array holds only the one requested attribute, so it is read at index 0.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // The fallback is returned when the theme does not set the attribute; getPrimaryTextColor
        // passes 0.
        int color = array.getColor(0, fallback);
        // Recycled before returning, so the array is not used after the colour is read.
        array.recycle();
        return color;
    }
}
