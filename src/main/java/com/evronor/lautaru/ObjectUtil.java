package com.evronor.lautaru;

public final class ObjectUtil {
    public static boolean equal(Object a, Object b) { return a == null ? b == null : a.equals(b); }
}
