package com.evronor.lautaru;

public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }
    public String filename;
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int bytes;
    public static CacheItem empty() { return new CacheItem(); }
}
