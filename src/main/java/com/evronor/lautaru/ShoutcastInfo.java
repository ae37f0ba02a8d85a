package com.evronor.lautaru;

public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public String getSongTitle() { return ""; }
    public static ShoutcastInfo empty() { return EMPTY; }
}
