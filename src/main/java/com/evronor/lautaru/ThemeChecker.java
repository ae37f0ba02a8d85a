package com.evronor.lautaru;

import android.content.Context;

public class ThemeChecker {
    public boolean matchesTheme(Context context, String kind) { return false; }
}
