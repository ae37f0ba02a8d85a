/*
 * Returns true only when kind is "material" and the context's theme resolves colorPrimary; for any
 * other kind, null included, the theme is never consulted.
 */
package com.evronor.lautaru;

import android.content.Context;
import android.util.TypedValue;

/** Tells whether a context's theme is of a given kind. */
public class ThemeChecker {

    /** "material" is an AppCompat theme, one that defines colorPrimary. */
    public boolean matchesTheme(Context context, String kind) {
        return "material".equals(kind)
                && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
    }
}
