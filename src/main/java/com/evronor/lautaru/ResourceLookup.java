package com.evronor.lautaru;

import android.content.Context;

public final class ResourceLookup {
    public static String getAppName(Context context, int unused) { return ""; }
    public static int getAccentColor(Context context) { return 0; }
}
