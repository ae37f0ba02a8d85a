package com.evronor.lautaru;

import android.app.PendingIntent;

public interface AudioCacheController {
    interface StatusListener { void onStatusChanged(String fileName, CacheItem.CacheState state); }
    boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent);
    String getCacheDirectory();
    boolean queueDownload(String fromUri);
    boolean deleteCacheItem(String fileName);
    boolean isTracked(String fromUri);
}
