package com.evronor.lautaru;

public class AudioCacheMap {
    public interface DeleteListener { void onDelete(String key, String fullPath, boolean success); }
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;
    public AudioCacheMap(int size, DeleteListener listener) { deleteListener = listener; }
    public String getDirectory() { return ""; }
    public String createFileName(String uri) { return ""; }
    public void setFileName(String uri, String fileName) { }
    public String getFileName(String uri) { return ""; }
    public String getFilePath(String uri) { return ""; }
    public boolean isTracked(String uri) { return false; }
    public boolean isCached(String uri) { return false; }
    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public CacheItem.CacheState getState(String uri) { return CacheItem.CacheState.NONE; }
    public void setState(String uri, CacheItem.CacheState state) { }
    public void setProgress(String uri, int bytes) { }
    public void setProgressState(String uri, int bytes, CacheItem.CacheState state) { }
    public void setFlag(String uri, boolean flag) { }
    public void mergeFrom(AudioCacheMap other) { }
}
