/*
 * Saves a registered cache map. onStartCommand puts the service in the foreground with the saving
 * notification before the IntentService queues the intent. onHandleIntent looks the map up by file
 * name, writes it unless the service was cancelled, and broadcasts the result name. A file name
 * with no registered map ends as ERROR. write and createNotification are static so that
 * AudioCacheUpdater can reuse them.
 */
package com.evronor.lautaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache registered as FILENAME ({@link AudioCacheService#getCacheMap(String)}) to
 * that file of the app's files, and broadcasts SAVED, ERROR, or CANCELLED when the service was
 * stopped meanwhile, each with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /** Set when the service is stopped before the save ends */
    private volatile boolean cancelled;

    public AudioCacheSaver () {
        super ("AudioCacheSaver");
    }

    /**
     * Writes a cache map to a file of the app's files, through a temporary file so that a reader
     * never sees half of it. Writers take turns.
     */
    static synchronized void write (Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // getFileStreamPath points into the app's private files directory, the same place
        // AudioCacheLoader's openFileInput reads from.
        final File file = context.getFileStreamPath (fileName);
        // The temporary file sits next to the target, so the rename stays within one directory.
        final File temp = context.getFileStreamPath (fileName + ".tmp");
        try (OutputStream out = new FileOutputStream (temp)) {
            out.write (map.toJson ().getBytes ("UTF-8"));
        }
        // If writing throws, the method exits before the rename, and the existing file is left as
        // it was.
        if (!temp.renameTo (file))
            throw new IOException ("Unable to rename " + temp);
    }

    /** The notification shown while a cache file is written, on the "audio_cache" channel */
    static Notification createNotification (Context context) {
        // setOnlyAlertOnce stops an update of a notification that is already showing from alerting
        // again.
        return new NotificationCompat.Builder (context, "audio_cache")
                .setContentTitle (context.getString (R.string.audio_cache_saving))
                .setCategory (NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon (android.R.drawable.ic_menu_save)
                .setOnlyAlertOnce (true)
                .setShowWhen (false)
                .build ();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // startForeground runs before super queues the intent, so the service is in the foreground
        // both while the intent waits and while the file is written.
        startForeground (R.id.audio_cache_saver_notification, createNotification (this));
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        final String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap (fileName);
        // result starts as ERROR, so a missing map ends as ERROR without a branch of its own.
        String result = "ERROR";
        // cancelled is checked once, before the write, and takes precedence over everything else.
        if (cancelled) {
            result = "CANCELLED";
        } else if (null != map) {
            try {
                write (this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent ("com.evronor.lautaru.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra ("com.evronor.lautaru.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance (this).sendBroadcast (broadcast);
    }

    @Override
    public void onDestroy () {
        cancelled = true;
        super.onDestroy ();
    }
}
