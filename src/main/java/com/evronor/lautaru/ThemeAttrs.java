package com.evronor.lautaru;

import android.content.Context;

public final class ThemeAttrs {
    public static int getThemeAttr(Context context, int attr) { return 0; }
    public static Context getThemedContext(Context context, int theme) { return context; }
    public static int getPrimaryTextColor(Context context) { return 0; }
    public static int getSecondaryTextColor(Context context, int fallback) { return fallback; }
}
