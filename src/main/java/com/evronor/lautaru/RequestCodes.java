package com.evronor.lautaru;

public final class RequestCodes {
    public static int next() { return 0; }
}
