/*
 * Callers use these calls to work with the download cache instead of depending on
 * AudioCacheService directly.
 */
package com.evronor.lautaru;

import android.app.PendingIntent;

/**
 * The download cache as the application uses it: implemented by {@link AudioCacheService}.
 */
public interface AudioCacheController {
    /** Told about each state change of a cache item */
    interface StatusListener {
        /**
         * AudioCacheMap passes the item's URI as the first argument, together with the new state.
         */
        void onStatusChanged (String fileName, CacheItem.CacheState state);
    }

    /** Downloads a URI to the cache, or reports it as already there unless overwrite is set */
    boolean startDownload (String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

    /** The folder that holds the cached files */
    String getCacheDirectory ();

    /** Downloads a URI to the cache without autoplay, unless it is already there */
    boolean queueDownload (String fromUri);

    /** Deletes the cached file of a URI */
    boolean deleteCacheItem (String fileName);

    /** Whether the cache holds an item for the URI */
    boolean isTracked (String fromUri);
}
