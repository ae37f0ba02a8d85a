/*
 * Loads a saved cache map on the IntentService worker thread. onHandleIntent reads the file,
 * registers the map unless onDestroy has meanwhile set cancelled, and sends a local broadcast
 * whose action ends in the result name. AudioCacheUpdater also calls the static read, so the
 * format it parses must stay the one AudioCacheSaver.write produces.
 */
package com.evronor.lautaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file (FILENAME) from the app's files, registers the map with
 * {@link AudioCacheService#registerCache(String, AudioCacheMap)}, and broadcasts LOADED,
 * FILE_NOT_FOUND, ERROR, or CANCELLED when the service was stopped meanwhile, each with FILENAME
 * and MERGE_AND_DELETE handed back.
 */
public class AudioCacheLoader extends IntentService {
    /** Set when the service is stopped before the load ends */
    private volatile boolean cancelled;

    public AudioCacheLoader () {
        super ("AudioCacheLoader");
    }

    /** Reads a cache file written by {@link AudioCacheSaver#write(Context, String, AudioCacheMap)} */
    static AudioCacheMap read (Context context, String fileName) throws IOException, JSONException {
        // The whole file is buffered before decoding, so a multi-byte UTF-8 character split across
        // two reads is not broken.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
        try (InputStream in = context.openFileInput (fileName)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read (buffer)) >= 0; )
                bytes.write (buffer, 0, n);
        }
        // The map gets the default size and no delete listener. Items that readJson pushes beyond
        // that size still have their files deleted, but no one is told.
        final AudioCacheMap map = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), null);
        map.readJson (bytes.toString ("UTF-8"));
        return map;
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        final String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.FILENAME");
        String result;
        try {
            final AudioCacheMap map = read (this, fileName);
            // cancelled is checked only after the read. A stopped service therefore never
            // registers a map, but it still broadcasts CANCELLED.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache (fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent ("com.evronor.lautaru.AudioCacheLoader.broadcast." + result);
        // Receivers must list CATEGORY_DEFAULT in their filter to match this broadcast.
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra ("com.evronor.lautaru.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is copied back unchanged (default false), so the receiver knows what
        // the request wanted done with the loaded map.
        broadcast.putExtra ("com.evronor.lautaru.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra ("com.evronor.lautaru.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance (this).sendBroadcast (broadcast);
    }

    @Override
    public void onDestroy () {
        // Setting the flag lets a read that is still in progress end as CANCELLED instead of
        // registering its map.
        cancelled = true;
        super.onDestroy ();
    }
}
