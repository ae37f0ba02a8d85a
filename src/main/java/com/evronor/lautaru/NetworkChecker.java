package com.evronor.lautaru;

import android.content.Context;

public final class NetworkChecker {
    public static void setContext(Context context) { }
    public static boolean isAvailable() { return false; }
    public static boolean isDownloadAllowed() { return false; }
}
