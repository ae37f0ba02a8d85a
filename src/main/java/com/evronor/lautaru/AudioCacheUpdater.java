/*
 * Marks a downloaded item in a cache that may not be loaded. It uses the registered map if there
 * is one, otherwise it reads the file with AudioCacheLoader.read, or it starts an empty map when
 * no file exists yet. Three setters record the file name, the flag and the DOWNLOADED state, and
 * AudioCacheSaver.write stores the result. All of this runs on the IntentService worker thread
 * while the service is in the foreground. The broadcast is filled in as the work goes, and its
 * action is set last from the result name.
 */
package com.evronor.lautaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for an audio cache that is not the live one. Its action
 * "com.evronor.lautaru.AudioCacheUpdater.action.SET_DOWNLOADED" takes the cache AUDIO_CACHE_FILENAME
 * (the registered map, or else the one read from its file), marks KEY downloaded at PATH with its
 * flag set, and saves the cache to its file. It broadcasts SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR, or CANCELLED when the service was stopped meanwhile, with KEY.
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    /** Set when the service is stopped before the update ends */
    private volatile boolean cancelled;

    public AudioCacheUpdater () {
        super ("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This reuses the saving notification, under the updater's own id.
        startForeground (R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification (this));
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Any other action is ignored, and no broadcast is sent for it.
        if (!"com.evronor.lautaru.AudioCacheUpdater.action.SET_DOWNLOADED".equals (intent.getAction ()))
            return;
        final String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra ("com.evronor.lautaru.extra.KEY");
        final String path = intent.getStringExtra ("com.evronor.lautaru.extra.PATH");
        final Intent broadcast = new Intent ();
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        // KEY goes into every broadcast, so receivers can match the result whatever it turns out
        // to be.
        broadcast.putExtra ("com.evronor.lautaru.extra.KEY", key);
        // result starts as CANCELLED and changes only when the flag is clear.
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap (fileName);
                if (null == map) {
                    try {
                        map = AudioCacheLoader.read (this, fileName);
                    } catch (FileNotFoundException e) {
                        // A missing file means there is no cache yet: a fresh map of the default
                        // size is used, and the write below creates the file.
                        map = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), null);
                    }
                }
                // Only the last path component is stored, and getFilePath later joins it with the
                // shared cache folder. For example, ".../AudioCache/song.mp3" is stored as
                // "song.mp3".
                map.setFileName (key, new File (path).getName ());
                map.setFlag (key, true);
                // The state is set last, so a status listener on a registered map sees DOWNLOADED
                // only after the name and the flag are in place.
                map.setState (key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write (this, fileName, map);
                result = "SAVED";
                // PATH, AUTOPLAY and AUTOPLAY_INTENT are added only on SAVED. An ERROR broadcast
                // carries KEY alone.
                broadcast.putExtra ("com.evronor.lautaru.extra.PATH", path);
                broadcast.putExtra ("com.evronor.lautaru.extra.AUTOPLAY",
                        intent.getBooleanExtra ("com.evronor.lautaru.extra.AUTOPLAY", false));
                broadcast.putExtra ("com.evronor.lautaru.extra.AUTOPLAY_INTENT",
                        (Parcelable) intent.getParcelableExtra ("com.evronor.lautaru.extra.AUTOPLAY_INTENT"));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException covers an unknown state name in the file that was read.
                result = "ERROR";
            }
        }
        broadcast.setAction ("com.evronor.lautaru.AudioCacheUpdater.broadcast." + result);
        LocalBroadcastManager.getInstance (this).sendBroadcast (broadcast);
    }

    @Override
    public void onDestroy () {
        cancelled = true;
        super.onDestroy ();
    }
}
