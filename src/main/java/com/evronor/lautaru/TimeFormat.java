package com.evronor.lautaru;

public final class TimeFormat {
    public static String format(int milliseconds) { return ""; }
}
