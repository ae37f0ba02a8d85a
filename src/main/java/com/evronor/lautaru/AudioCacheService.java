package com.evronor.lautaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service acts as a storage for audio cache objects, and as such, it is the wrapper between pending audio cache update {@link AudioCacheLoader}, {@link AudioCacheSaver}, {@link AudioCacheUpdater} jobs, and the rest of the application
 * which requires access to information regarding the state of the audio cache. It offers an API that can be accessed by being bound to it, and updates itself using local broadcast intents.
 * The cache contents reside in the {@link #cacheMap} member, and can be accessed using the utility functions of the service. Results of the loader, saver, updater and downloader jobs
 * are received through the {@link #broadcastManager} and forwarded to the application. When the cache was modified since it was last saved, it is saved when downloads finish and when the service is destroyed.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /** The hash-map of audio cache maps */
    private static Map<String, AudioCacheMap> cacheMaps;
    /** The default cache map size */
    static int getDefaultCacheSize () { return 1024; }

    /** The local broadcast manager */
    LocalBroadcastManager broadcastManager;

    /** Listens to AudioCacheSaver broadcasted events and updates the {@link #cacheMap} accordingly */
    private AudioCacheSaverReceiver saverReceiver;
    /** Listens to AudioCacheLoader broadcasted events and updates the {@link #cacheMap} accordingly */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** Listens to AudioCacheUpdater broadcasted events and updates the {@link #cacheMap} accordingly */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /** Listens to FileDownloader broadcasted events and updates the {@link #cacheMap} accordingly */
    private FileDownloaderReceiver downloaderReceiver;

    /** The name of the audio cache file that the service is tracking */
    String currentFileName = "";
    /* Used when sending notifications to inform the user about downloading to background */
    /** The notification builder */
    private NotificationCompat.Builder notificationBuilder;
    /** The notification manager */
    private NotificationManager notificationManager;
    /** The number of active downloads */
    private int activeDownloads;
    /** A set of pending download items, removed by the broadcast receivers that keep track of their progress. */
    private Set<String> pendingDownloads;
    /** The name of the last requested pending audio cache saving operation, used to control AudioCacheSaver */
    private String pendingSaveFile;
    /** The name of the last requested pending audio cache loading operation, used to control AudioCacheLoader */
    private String pendingLoadFile;
    /** The name of the audio cache we need to load when the saving requests are finished */
    private String queuedLoadFile = "";
    /** An additional listener for status changes of the {@link #cacheMap} */
    private AudioCacheController.StatusListener statusListener;
    /** The time the cache was last modified */
    private long lastModified;
    /** The time the cache was last saved */
    private long lastSaved;

    /**
     * Used to take action for a cache item that stopped existing in the cache and its managed directory.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener () {
        @Override
        public void onDelete (String key, String fullPath, boolean success) {
            // Success sends DELETED with the key and path; failure sends an ERROR whose message
            // includes the path.
            if (success)
                broadcastDeleted (key, fullPath);
            else
                broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, fullPath));
        }
    };

    /** The service's cache object. It is replaced when the current cache name changes */
    AudioCacheMap cacheMap = new AudioCacheMap (getDefaultCacheSize (), deleteListener);

    /**
     * Used to notify the application that the cache status of an item in the cache changed.
     */
    private AudioCacheController.StatusListener broadcastStatusListener = new AudioCacheController.StatusListener () {
        @Override
        public void onStatusChanged (final String fileName, final CacheItem.CacheState state) {
            /* Update the last modification time */
            lastModified = System.currentTimeMillis();
            /* Broadcast to the application, notifying it */
            Intent intent = new Intent ();
            // Every status change also raised lastModified above, so isSaveNeeded becomes true.
            // The state is sent as its enum name.
            intent.setAction ("com.evronor.lautaru.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory (Intent.CATEGORY_DEFAULT);
            intent.putExtra ("com.evronor.lautaru.extra.STATUS", state.name ());
            intent.putExtra ("com.evronor.lautaru.extra.FILE", fileName);
            broadcastManager.sendBroadcast (intent);
            /* Notify the additional listener as well */
            if (statusListener != null)
                statusListener.onStatusChanged (fileName, state);
        }
    };

    /** Utility function used to manage the foreground service for downloading files to the audio cache */
    private void startForegroundNotification (Notification notification) {
        // Every call that reaches this method raises the count, and the same notification id is
        // always used, so all downloads share one foreground notification. The receivers lower the
        // count as pending downloads end and leave the foreground when it reaches zero.
        activeDownloads++;
        startForeground (R.id.audio_download_notification, notification);
    }

    /** Registers a new audio cache with the service, or removes it when the map is null */
    public static void registerCache (String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, and a null map removes the entry. The registry is
        // static, so entries outlive the service instance that added them.
        if (null != fileName && fileName.length () > 0) {
            if (null == cacheMaps)
                cacheMaps = new ConcurrentHashMap<> ();
            if (null != map)
                cacheMaps.put (fileName, map);
            else
                cacheMaps.remove (fileName);
        }
    }

    /**
     * Used to mark an audio cache as not found.
     * @param context The context
     * @param fileName The file name
     */
    private static void markNotFound (Context context, final String fileName) {
        if (null != fileName && fileName.length () > 0) {
            // Stored as "notfound_" plus the cache name in the "AudioCacheService" preferences.
            // apply writes to disk asynchronously.
            final SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                final SharedPreferences.Editor editor = prefs.edit ();
                if (null != editor) {
                    editor.putBoolean ("notfound_" + fileName, true);
                    editor.apply ();
                }
            }
        }
    }

    /** Utility function used to start saving a cache map to a file */
    private void startSaving (String fileName, AudioCacheMap map) {
        // A request for the name already being saved is ignored until the saver receiver clears
        // pendingSaveFile. The map is registered under the name before the saver starts, so
        // getCacheMap returns it for that name.
        if (null != fileName && fileName.length () > 0 && null != map && !fileName.equals (pendingSaveFile)) {
            final Intent intent = new Intent (this, AudioCacheSaver.class);
            registerCache (fileName, map);
            intent.putExtra ("com.evronor.lautaru.extra.FILENAME", fileName);
            pendingSaveFile = fileName;
            // Started as a foreground service, so on API 26 and later AudioCacheSaver has to call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService (this, intent);
        }
    }

    /**
     * Gets a cache map, retrieving it from {@link #cacheMaps} if possible, or returns null
     * @param name The name of the cache
     */
    public static AudioCacheMap getCacheMap (String name) {
        // Returns null before anything has been registered.
        if (null != name && name.length () > 0 && null != cacheMaps)
            return cacheMaps.get (name);
        else
            return null;
    }

    /** Saves the current cache when it was modified after it was last saved */
    private void saveCurrentCache () {
        if (isSaveNeeded ()) {
            startSaving (currentFileName, cacheMap);
        }
    }

    /** Tells whether there is need to save the changes to the cache */
    private boolean isSaveNeeded () {
        // Both times start at 0, so a fresh service needs no save until a status change or a load
        // raises lastModified. lastSaved is set only when the saver reports SAVED for the pending
        // name.
        return lastModified > lastSaved;
    }

    private NotificationCompat.Builder getNotificationBuilder () {
        if (null == notificationBuilder) {
            // The channel id "audio_cache" must match the channel created in onCreate on API 26
            // and later. The builder is created once and shared, so text and progress set on it
            // stay for later notifications until overwritten; startDownload resets only the text.
            notificationBuilder = new NotificationCompat.Builder (getApplicationContext (), "audio_cache")
                    .setContentTitle (getString (R.string.status_downloading))
                    .setCategory (NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker ("")
                    .setOnlyAlertOnce (true)
                    .setOngoing (true)
                    .setShowWhen (false);
        }
        return notificationBuilder;
    }

    /** Utility function used to add a download command to the pending downloads list */
    private void addPendingDownload (String fromUri) {
        // Created lazily, and set back to null by the receivers when emptied, so isPending has to
        // handle null. Adding a URI that is already present has no effect.
        if (null == pendingDownloads)
            pendingDownloads = new ArraySet<> ();
        pendingDownloads.add (fromUri);
    }

    /**
     * Request to save the current cache map to a file name. Will request the {@link AudioCacheSaver} to take care of this.
     * @param fileName The name of the file to save to
     */
    final void saveCache (String fileName) { startSaving (fileName, cacheMap); }

    /**
     * Updates the progress bytes of a {@link CacheItem} in the {@link #cacheMap}. Will invoke {@link AudioCacheMap#setProgress(String, int)}
     * @param fromUri The remote URI to check
     * @param progressBytes The number of received bytes
     */
    public final void setItemProgress (String fromUri, int progressBytes) {
        if (null != cacheMap)
            cacheMap.setProgress (fromUri, progressBytes);
    }

    /**
     * Updates the progress bytes and state of a {@link CacheItem} in the {@link #cacheMap}. Will invoke {@link AudioCacheMap#setProgressState(String, int, CacheItem.CacheState)}
     * @param fromUri The remote URI to check
     * @param progressBytes The number of received bytes
     * @param state The state to be set
     */
    public final void setItemProgressStatus (String fromUri, int progressBytes, CacheItem.CacheState state) {
        if (null != cacheMap)
            cacheMap.setProgressState (fromUri, progressBytes, state);
    }

    /**
     * Updates the status of a {@link CacheItem} in the {@link #cacheMap}. Will invoke {@link AudioCacheMap#setState(String, CacheItem.CacheState)}
     * @param fromUri The remote URI to check
     * @param state The state to be set
     */
    public final void setItemStatus (String fromUri, CacheItem.CacheState state) {
        if (null != cacheMap)
            cacheMap.setState (fromUri, state);
    }

    /** Broadcasts an event signaling that a file was downloaded */
    final void broadcastDownloaded (String fromUri, String toPath) {
        Intent intent = new Intent ();
        intent.setAction ("com.evronor.lautaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.evronor.lautaru.extra.FROM_URI", fromUri);
        intent.putExtra ("com.evronor.lautaru.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Request to switch the live audio cache to the requested cache file. Will invoke {@link #startLoading(String)}, unless the cache is already registered
     * @param fileName The filename of the requested audio cache
     * @param merge      Whether to merge the current audio cache contents into the new cache
     */
    final void switchToCache (String fileName, boolean merge) {
        // A name missing from the registry gets a new empty map at once, which is registered and
        // loaded. The merge argument is ignored then, and the current contents are not carried
        // over. When the loader reports LOADED for this name, this method runs again with merge
        // true and finds the registered entry.
        AudioCacheMap map = getCacheMap (fileName);
        // The map left behind stays in the static registry, so its listeners are detached, as
        // onDestroy does for the live map.
        if (null != cacheMap && map != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (null == map) {
            cacheMap = new AudioCacheMap (getDefaultCacheSize (), deleteListener);
            cacheMap.statusListener = broadcastStatusListener;
            registerCache (fileName, cacheMap);
            startLoading (fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = broadcastStatusListener;
            // The identity check keeps the live map from merging into itself when it is already
            // the registered one.
            if (merge && null != cacheMap && map != cacheMap)
                map.mergeFrom (cacheMap);
            cacheMap = map;
        }
        // The receivers compare incoming names with this field, so it has to change together with
        // cacheMap.
        currentFileName = fileName;
    }

    /**
     * Downloads a file to the audio cache folder, using {@link FileDownloader}.
     * @param fromUri The URI of the file to download
     * @return Whether it could download the file
     */
    @Override
    public final boolean startDownload (String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        /* Do not enqueue the same file to download twice */
        if (isPending (fromUri))
            return true;

        /* Check whether preconditions are met */
        if (null == cacheMap || null == fromUri || fromUri.length () <= 0)
            return false;

        /* Check whether it was already downloaded to the cache */
        if (false == overwrite && cacheMap.isCached (fromUri)) {
            // The cached shortcut applies only while the stored file still exists. A cached item
            // whose file is gone falls through and is downloaded again.
            final String toPath = cacheMap.getFilePath (fromUri);
            if (new File (toPath).exists ()) {
                /* If the file is already downloaded to the cache, notify about that. */
                cacheMap.setState (fromUri, CacheItem.CacheState.READY);
                notifyAlreadyInCache (fromUri, toPath);
                return true;
            }
        }

        /* No network connection -- can not download anything */
        if (!NetworkChecker.isAvailable ())
            return false;

        /* Start the notification service for downloads, and increase the activeDownloads value */
        startForegroundNotification (getNotificationBuilder ()
                .setContentText ("")
                .build ());

        /* Reset state for an already downloaded file, for downloading it again */
        cacheMap.setState (fromUri, CacheItem.CacheState.QUEUED);
        /* Make sure the directory exists! */
        new File (cacheMap.getDirectory ()).mkdirs ();

        // The new name is stored in the item before getFilePath is called for TO_PATH below.
        String fileName = cacheMap.createFileName (fromUri);
        cacheMap.setFileName (fromUri, fileName);

        Intent fileDownloadIntent = new Intent (this, FileDownloader.class);
        fileDownloadIntent.putExtra ("com.evronor.lautaru.extra.FROM_URI", fromUri);
        fileDownloadIntent.putExtra ("com.evronor.lautaru.extra.TO_PATH", cacheMap.getFilePath (fromUri));
        fileDownloadIntent.putExtra ("com.evronor.lautaru.extra.ACCEPT_HEADER", "audio/*");
        fileDownloadIntent.putExtra ("com.evronor.lautaru.extra.AUTOPLAY", autoPlay);
        // FileDownloaderReceiver compares this name with currentFileName to decide whether the
        // result belongs to the live cache or must go to AudioCacheUpdater.
        fileDownloadIntent.putExtra ("com.evronor.lautaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
        fileDownloadIntent.putExtra ("com.evronor.lautaru.extra.TIMESTAMP", System.currentTimeMillis ());
        if (null != playIntent)
            fileDownloadIntent.putExtra ("com.evronor.lautaru.extra.AUTOPLAY_INTENT", playIntent);
        // The downloader always receives false here. The overwrite argument only decides whether
        // the already-cached shortcut above is skipped.
        fileDownloadIntent.putExtra ("com.evronor.lautaru.extra.OVERWRITE", false);
        /* Preventing the download of some types... like HTML! */
        ArrayList<String> unacceptableMimeTypes = new ArrayList<> ();
        unacceptableMimeTypes.add ("text/html");
        fileDownloadIntent.putStringArrayListExtra ("com.evronor.lautaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService (fileDownloadIntent);
        // Added after the downloader is started. A DOWNLOADING broadcast adds the same URI again,
        // which the set ignores.
        addPendingDownload (fromUri);

        /* Return success */
        return true;
    }

    /**
     * Gets the directory of the audio cache, for convenience of storing files in it.
     */
    @Override
    public final String getCacheDirectory () {
        // An empty string when there is no live map, as after onDestroy.
        return null != cacheMap ? cacheMap.getDirectory () : "";
    }

    /**
     * Starts loading a cache file with the {@link AudioCacheLoader}, unless the same file is already being loaded.
     */
    final void startLoading (String fileName) {
        // A request for the name already being loaded is ignored until the loader receiver clears
        // pendingLoadFile. Starting a name also removes it from queuedLoadFile, so it is not
        // loaded a second time after a save.
        if (null != fileName && fileName.length () > 0 && !fileName.equals (pendingLoadFile)) {
            final Intent intent = new Intent (this, AudioCacheLoader.class);
            intent.putExtra ("com.evronor.lautaru.extra.FILENAME", fileName);
            pendingLoadFile = fileName;
            startService (intent);
            if (fileName.equals (queuedLoadFile))
                queuedLoadFile = "";
        }
    }

    /**
     * Broadcasts an event signaling that a file was deleted
     * @param fromUri The URI of the deleted file
     * @param toPath The local file path of the deleted file, maybe no longer existing at the time of broadcast
     */
    final void broadcastDeleted (String fromUri, String toPath) {
        Intent intent = new Intent ();
        intent.setAction ("com.evronor.lautaru.AudioCache.broadcast.DELETED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.evronor.lautaru.extra.FROM_URI", fromUri);
        intent.putExtra ("com.evronor.lautaru.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast (intent);
    }

    /** Broadcasts an event signaling that a file is already in the cache */
    private void notifyAlreadyInCache (String fromUri, String toPath) {
        Intent intent = new Intent ();
        intent.setAction ("com.evronor.lautaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.evronor.lautaru.extra.FROM_URI", fromUri);
        intent.putExtra ("com.evronor.lautaru.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Updates the flag of a {@link CacheItem} in the {@link #cacheMap}. Will invoke {@link AudioCacheMap#setFlag(String, boolean)}
     * @param fromUri The remote URI to check
     * @param flag The flag to be set
     */
    public final void setItemFlag (String fromUri, boolean flag) {
        if (null != cacheMap)
            cacheMap.setFlag (fromUri, flag);
    }

    /** Broadcasts an error event without an error message */
    final void broadcastError () {
        Intent intent = new Intent ();
        intent.setAction ("com.evronor.lautaru.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // An empty FILE extra, so receivers get an empty string rather than null.
        intent.putExtra ("com.evronor.lautaru.extra.FILE", "");
        broadcastManager.sendBroadcast (intent);
    }

    /** Broadcasts an error event with an error message for a file */
    final void broadcastErrorMessage (String fromUri, String errorMessage) {
        Intent intent = new Intent ();
        intent.setAction ("com.evronor.lautaru.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.evronor.lautaru.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra ("com.evronor.lautaru.extra.FILE", fromUri);
        broadcastManager.sendBroadcast (intent);
    }

    /** A utility function to check whether a file is currently awaiting download. The method returns true if it is in the {@link #pendingDownloads} collection. */
    final boolean isPending (String fromUri) {
        return null != pendingDownloads && null != fromUri && pendingDownloads.contains (fromUri);
    }

    /**
     * Enqueues a file URI for downloading to the cache. If it is already in the cache, this is signaled via broadcasts.
     * @param fromUri The source URI to download
     * @return True if it could be queued or is already in the cache
     */
    @Override
    public final boolean queueDownload (String fromUri) {
        return startDownload (fromUri, false, false, null);
    }

    /**
     * Deletes a cache item's file from the cache. It is asynchronously deleted by {@link FileDeleteTask}, and the result of the deletion is signaled by broadcast intent.
     * It also clears the flag of the item in {@link #cacheMap} and sets it ready.
     * @param fileName The file name to delete from the cache
     * @return True if preconditions are met and it could attempt to delete the file
     */
    @Override
    public final boolean deleteCacheItem (final String fileName) {
        // Deletion is refused without a network connection, even though the file is local, and
        // when the item is not cached. Once these checks pass, true is returned even if no path is
        // stored and nothing is deleted.
        if (null != cacheMap && null != fileName && fileName.length () > 0 && NetworkChecker.isAvailable () && cacheMap.isCached (fileName)) {
            final String filePath = cacheMap.getFilePath (fileName);
            if (null != filePath && filePath.length () > 0) {
                if (new File (filePath).exists ()) {
                    // The callback reads the cacheMap field when the task reports, so it updates
                    // whichever map is live at that time, if any.
                    new FileDeleteTask (new FileDeleteTask.DeleteCallback () {
                        @Override
                        public void onResult (boolean success) {
                            if (success) {
                                // After onDestroy there is no live map to update
                                if (null != cacheMap) {
                                    cacheMap.setFlag (fileName, false);
                                    cacheMap.setState (fileName, CacheItem.CacheState.READY);
                                }
                                broadcastDeleted (fileName, filePath);
                            } else {
                                broadcastErrorMessage (fileName, getString (R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute (filePath);
                } else {
                    // When the file is already gone, the item is reset directly and no DELETED
                    // broadcast is sent.
                    cacheMap.setFlag (fileName, false);
                    cacheMap.setState (fileName, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets a {@link com.evronor.lautaru.CacheItem} in the {@link #cacheMap} that holds information about a URI's audio cache file. Will invoke {@link AudioCacheMap#getItem(String)}
     * @param fromUri The remote URI that was checked
     * @return The item that holds information about the URI's cache status, or an empty item
     */
    public final CacheItem getCacheItem (String fromUri) {
        // Never returns null; without a live map an empty item is returned.
        return null != cacheMap ? (cacheMap.getItem (fromUri)) : (CacheItem.empty ());
    }

    @Override
    public final boolean isTracked (String fromUri) {
        return null != cacheMap && cacheMap.isTracked (fromUri);
    }

    /**
     * Returns whether a URI is cached. This wraps the {@link AudioCacheMap} API
     * @param fromUri The URI that may or may not be cached
     * @return True if the URI is cached, false otherwise
     */
    public final boolean isCached (String fromUri) {
        return null != cacheMap && cacheMap.isCached (fromUri);
    }

    /**
     * Returns the full local file path of the cached URI, as stored in the {@link #cacheMap}. Should be called after {@link #isCached(String)}.
     * @param fromUri The URI that is already in the cache
     * @return The full path to the file in the audio cache folder
     */
    public final String getFilePath (String fromUri) {
        return null != cacheMap ? cacheMap.getFilePath (fromUri) : "";
    }

    /**
     * Returns the file name of the cached URI, as stored in the {@link #cacheMap}. Should be called after {@link #isCached(String)}.
     * @param fromUri The URI that is already in the cache
     * @return The file name stored in the URI's {@link com.evronor.lautaru.CacheItem}
     */
    public final String getFileName (String fromUri) {
        return null != cacheMap ? cacheMap.getFileName (fromUri) : "";
    }

    /**
     * Broadcasts that loading completed successfully
     * @param fileName The file name
     */
    final void broadcastLoaded (String fileName) {
        Intent intent = new Intent ();
        intent.setAction ("com.evronor.lautaru.AudioCache.broadcast.LOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.evronor.lautaru.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast (intent);
    }

    /** Broadcasts an event signaling that an operation on a cache file is cancelled */
    final void broadcastCancelled (String fileName) {
        Intent intent = new Intent ();
        intent.setAction ("com.evronor.lautaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.evronor.lautaru.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast (intent);
    }

    /** Returns a binder giving access to the service */
    @Override
    public IBinder onBind (Intent intent) {
        return new ServiceBinder<> (this);
    }

    /** Overrides onCreate method. Creates the notification channel, the cache map and registers the broadcast receivers */
    @Override
    public void onCreate () {
        super.onCreate ();

        broadcastManager = LocalBroadcastManager.getInstance (this);
        NetworkChecker.setContext (getApplicationContext ());
        notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);

        /* Create and register the notification channel for downloads on Android API >= 26 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with lights, vibration and badge turned off keeps the download
            // notification quiet. Creating a channel with an existing id does not add a second
            // channel.
            final NotificationChannel channel = new NotificationChannel ("audio_cache", getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);
            notificationManager.createNotificationChannel (channel);
        }

        /* Make sure the cache map is ready for operation */
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), deleteListener);
        // The status listener is attached here, after broadcastManager is set, because the
        // listener sends through it. The field initializer cannot attach it, since
        // broadcastStatusListener is declared after cacheMap and is still null then.
        cacheMap.statusListener = broadcastStatusListener;

        /* Register downloader receiver */
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter ("com.evronor.lautaru.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction ("com.evronor.lautaru.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction ("com.evronor.lautaru.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction ("com.evronor.lautaru.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction ("com.evronor.lautaru.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory (Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver ();
            broadcastManager.registerReceiver (downloaderReceiver, downloaderFilter);
        }

        /* Register saver receiver */
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter ("com.evronor.lautaru.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction ("com.evronor.lautaru.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction ("com.evronor.lautaru.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory (Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver ();
            broadcastManager.registerReceiver (saverReceiver, saverFilter);
            pendingSaveFile = "";
        }

        /* Register loader receiver */
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter ("com.evronor.lautaru.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction ("com.evronor.lautaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction ("com.evronor.lautaru.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction ("com.evronor.lautaru.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver ();
            broadcastManager.registerReceiver (loaderReceiver, loaderFilter);
            pendingLoadFile = "";
        }

        /* Register updater receiver */
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter ("com.evronor.lautaru.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction ("com.evronor.lautaru.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction ("com.evronor.lautaru.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory (Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver ();
            broadcastManager.registerReceiver (updaterReceiver, updaterFilter);
        }
    }

    /** Overrides onDestroy method */
    @Override
    public void onDestroy () {
        /* Unregister the broadcast receivers */
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers were unregistered above, so the saver's SAVED result does not reach this
        // instance and lastSaved is not updated. pendingSaveFile was cleared above, so startSaving
        // is not blocked by an earlier save of the same name.
        saveCurrentCache ();

        // The map stays in the static registry after the service ends, so its listeners are
        // detached to keep it from calling into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy ();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /** Overrides onStartCommand method. The service responds to desired intents by scheduling or executing corresponding asynchronous tasks. */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action = intent.getAction ();

        /* Nothing to do */
        if (action.equals ("com.evronor.lautaru.AudioCache.action.START")) {}

        else /* Should try saving the cache */
        if (action.equals ("com.evronor.lautaru.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.FILENAME");
            // Without a name in the intent, the current cache name is used. If both are empty,
            // startSaving ignores the request.
            if ((null == fileName || fileName.length () == 0) && null != currentFileName && currentFileName.length () > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save is skipped unless the cache changed since the
            // last confirmed save.
            if (!intent.getBooleanExtra ("com.evronor.lautaru.extra.ONLY_IF_CHANGED", false) || isSaveNeeded ())
                saveCache (fileName);
        }

        else /* Should try loading the cache */
        if (action.equals ("com.evronor.lautaru.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.FILENAME");
            // Without a name in the intent, the current cache name is used. If both are empty,
            // startLoading ignores the request.
            if ((null == fileName || fileName.length () == 0) && null != currentFileName && currentFileName.length () > 0)
                fileName = currentFileName;
            startLoading (fileName);
        }

        else /* Setting an item is not handled here */
        if (action.equals ("com.evronor.lautaru.AudioCache.action.SET_ITEM")) {

        }

        else /* Should start downloading a URI as an item to the audio cache */
        if (action.equals ("com.evronor.lautaru.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra ("com.evronor.lautaru.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra ("com.evronor.lautaru.extra.AUTOPLAY", false);
            final PendingIntent playIntent = intent.getParcelableExtra ("com.evronor.lautaru.extra.AUTOPLAY_INTENT");
            startDownload (fromUri, overwrite, autoPlay, playIntent);
        }

        else /* Should delete a file from the audio cache. Will invoke {@link #deleteCacheItem(String)} */
        if (action.equals ("com.evronor.lautaru.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.FROM_URI");
            deleteCacheItem (fromUri);
        }

        // The system does not recreate the service after killing it, unless start requests are
        // still pending.
        return START_NOT_STICKY;
    }

    /** Overrides onTaskRemoved method */
    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved (rootIntent);
    }

    /** Overrides onUnbind method */
    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Listens to events from {@link AudioCacheLoader} and updates the {@link AudioCacheService#cacheMap} accordingly.
     * <p></p>
     * When a <em>merge-and-delete</em> load completes, the loaded cache replaces the current one after the current contents are merged into it,
     * and the loaded file is deleted and marked as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction ();

            if ("com.evronor.lautaru.AudioCacheLoader.broadcast.LOADED".equals (action)) {
                final String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.FILENAME");
                if (null != fileName && fileName.length () > 0) {
                    // A merge-and-delete load folds another cache file into the live one. The
                    // loaded map, looked up in the registry, receives the current contents,
                    // becomes the live map and is registered under currentFileName, which itself
                    // does not change. Nothing happens when the loaded name is the current one or
                    // the loaded map is not registered.
                    if (intent.getBooleanExtra ("com.evronor.lautaru.extra.MERGE_AND_DELETE", false)) {
                        if (!fileName.equals (currentFileName)) {
                            final AudioCacheMap newCache = getCacheMap (fileName);
                            if (null != newCache) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = broadcastStatusListener;
                                if (newCache != cacheMap && null != cacheMap)
                                    newCache.mergeFrom (cacheMap);
                                cacheMap = newCache;
                                registerCache (currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the deletion is ignored.
                                final File deleteFile = getFileStreamPath (fileName);
                                final String deleteFilePath = deleteFile.getAbsolutePath ();
                                if (deleteFile.exists ()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback () {
                                        @Override
                                        public void onResult (boolean success) {

                                        }
                                    }).execute (deleteFilePath);
                                }
                                // The merged file is marked not found and removed from the
                                // registry, so getCacheMap returns null for that name afterwards
                                // and switchToCache would start a fresh load for it.
                                markNotFound (AudioCacheService.this, fileName);
                                if (null != fileName && fileName.length () > 0 && null != cacheMaps) {
                                    cacheMaps.remove (fileName);
                                }
                                // Marks the merged contents as changed, so the next
                                // saveCurrentCache writes them under the current name.
                                lastModified = System.currentTimeMillis ();
                                broadcastLoaded (fileName);
                            }
                        }
                    } else /* The current cache file was loaded */
                    if (fileName.equals (currentFileName)) {
                        // Merges the live map's contents, such as items changed while the load
                        // ran, into the registered map when the two differ, then makes that map
                        // live.
                        switchToCache (fileName, true);
                        if (fileName.equals (queuedLoadFile))
                            queuedLoadFile = "";

                        // A loaded cache counts as modified, so it is saved at the next
                        // opportunity.
                        lastModified = System.currentTimeMillis ();
                        broadcastLoaded (fileName);
                        pendingLoadFile = "";
                    }
                }
            } else

            if ("com.evronor.lautaru.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
                final String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.FILENAME");
                // Only the pending load is reported; cancellations for other names are ignored.
                if (null != fileName && fileName.equals (pendingLoadFile)) {
                    broadcastCancelled (fileName);
                    pendingLoadFile = "";
                }
            } else

            if ("com.evronor.lautaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
                final String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.FILENAME");
                // A missing merge source is only marked not found; no error reaches the
                // application.
                if (intent.getBooleanExtra ("com.evronor.lautaru.extra.MERGE_AND_DELETE", false)) {
                    markNotFound (AudioCacheService.this, fileName);
                } else if (null != fileName && fileName.equals (pendingLoadFile)) {
                    broadcastError ();
                    pendingLoadFile = "";
                }
            } else

            if ("com.evronor.lautaru.AudioCacheLoader.broadcast.ERROR".equals (action)) {
                final String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.FILENAME");
                // Errors of merge-and-delete loads are not reported.
                if (!intent.getBooleanExtra ("com.evronor.lautaru.extra.MERGE_AND_DELETE", false))
                    if (null != fileName && fileName.equals (pendingLoadFile)) {
                        broadcastError ();
                        pendingLoadFile = "";
                    }
            }
        }
    }

    /**
     * Listens to messages from {@link AudioCacheUpdater}, forwards the downloaded events and removes finished items from the pending downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction ();

            if ("com.evronor.lautaru.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
                final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.KEY");
                if (null != fromUri && fromUri.length () > 0) {
                    final String toPath = intent.getStringExtra ("com.evronor.lautaru.extra.PATH");

                    if (intent.getBooleanExtra ("com.evronor.lautaru.extra.AUTOPLAY", false)) {
                        final PendingIntent playIntent = intent.getParcelableExtra ("com.evronor.lautaru.extra.AUTOPLAY_INTENT");
                        if (null != playIntent) {
                            try {
                                // A cancelled PendingIntent is ignored, so autoplay is simply
                                // skipped.
                                playIntent.send ();
                            } catch (final PendingIntent.CanceledException e) {}
                        }
                    }

                    // Only a still pending URI lowers activeDownloads. For any other URI,
                    // DOWNLOADED is forwarded without changing the count.
                    if (isPending (fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove (fromUri);
                            if (pendingDownloads.isEmpty ())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded (fromUri, toPath);

                        /* Decrement the number of active downloads, and when done, save the cache */
                        activeDownloads--;
                        // The save and the end of the foreground state happen only when the last
                        // pending download ends. The count is clamped at 0 so extra results cannot
                        // drive it negative. stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache ();
                            stopForeground (true);
                        }
                    } else {
                        broadcastDownloaded (fromUri, toPath);
                    }
                }
            } else if ("com.evronor.lautaru.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
                final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.KEY");
                // Cancelled updates for URIs that are not pending are ignored and not forwarded.
                if (null != fromUri && fromUri.length () > 0 && isPending (fromUri)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove (fromUri);
                        if (pendingDownloads.isEmpty ())
                            pendingDownloads = null;
                    }

                    /* Decrement the number of active downloads, and when done, save the cache */
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache ();
                        stopForeground (true);
                    }
                }
            } else if ("com.evronor.lautaru.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
                final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.KEY");
                // Failed updates for URIs that are not pending are ignored and not forwarded.
                if (null != fromUri && fromUri.length () > 0 && isPending (fromUri)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove (fromUri);
                        if (pendingDownloads.isEmpty ())
                            pendingDownloads = null;
                    }

                    /* Decrement the number of active downloads, and when done, save the cache */
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache ();
                        stopForeground (true);
                    }
                }
            }
        }
    }

    /**
     * Listens to events from {@link FileDownloader} and updates the {@link AudioCacheService#cacheMap} accordingly, for downloads that belong
     * to the current audio cache file or whose URI is tracked by the cache:
     * <ul>
     * <li>downloading: the item's state is set to downloading, it is added to the pending downloads and the event is forwarded.</li>
     * <li>downloaded: the item is flagged and set as downloaded, autoplay is started if requested, and the event is forwarded. Downloads of other cache files are handed to the {@link AudioCacheUpdater}.</li>
     * <li>progress: the download notification is updated.</li>
     * <li>cancelled and error: the item's state is updated and an error is broadcast where needed.</li>
     * </ul>
     * Finished downloads are removed from the pending downloads, and when no active downloads remain the cache is saved and the service leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction ();
            final String audioCacheFileName = intent.getStringExtra ("com.evronor.lautaru.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the cache file that is live now, since
            // startDownload stores currentFileName in AUDIO_CACHE_FILENAME. A missing extra, or a
            // switch to another cache since the download began, makes it false. The event then
            // updates the live map only if it tracks the URI.
            final boolean isCurrentCache = null != audioCacheFileName && audioCacheFileName.equals (currentFileName);

            /* Downloading started */
            if ("com.evronor.lautaru.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
                final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.FROM_URI");
                // Events for other cache files are handled only when the live map tracks the URI.
                // DOWNLOADING also marks the URI pending, so its later result lowers
                // activeDownloads.
                if (null != fromUri && fromUri.length () > 0 && (isCurrentCache || cacheMap.isTracked (fromUri))) {
                    final String toPath = intent.getStringExtra ("com.evronor.lautaru.extra.TO_PATH");
                    cacheMap.setState (fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload (fromUri);
                    Intent downloadingIntent = new Intent ();
                    downloadingIntent.setAction ("com.evronor.lautaru.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra ("com.evronor.lautaru.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra ("com.evronor.lautaru.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast (downloadingIntent);
                }
            }

            /* Downloading completed */
            if ("com.evronor.lautaru.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
                final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.FROM_URI");
                if (null != fromUri && fromUri.length () > 0) {
                    if (isCurrentCache || cacheMap.isTracked (fromUri)) {
                        final String toPath = intent.getStringExtra ("com.evronor.lautaru.extra.TO_PATH");

                        // The flag is set on download; deleteCacheItem clears it again.
                        cacheMap.setFlag (fromUri, true);
                        cacheMap.setState (fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra ("com.evronor.lautaru.extra.AUTOPLAY", false)) {
                            final PendingIntent playIntent = intent.getParcelableExtra ("com.evronor.lautaru.extra.AUTOPLAY_INTENT");
                            if (null != playIntent) {
                                try {
                                    playIntent.send ();
                                } catch (final PendingIntent.CanceledException e) {}
                            }
                        }

                        // Read before the URI is removed from pendingDownloads below. Read
                        // afterwards, it would be false for every download of another cache file,
                        // and activeDownloads would never reach zero to end the foreground state.
                        final boolean isPending = isCurrentCache || isPending (fromUri);

                        if (null != pendingDownloads) {
                            pendingDownloads.remove (fromUri);
                            if (pendingDownloads.isEmpty ())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded (fromUri, toPath);

                        /* Decrement the number of active downloads, and when done, save the cache */
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache ();
                                stopForeground (true);
                            }
                        }
                    }
                    // Downloads started for another cache file are also handed to
                    // AudioCacheUpdater, even when the live map tracked the URI and was updated
                    // above. In that case the URI was already removed from pendingDownloads, so
                    // the updater's SAVED result only rebroadcasts DOWNLOADED and does not lower
                    // activeDownloads a second time.
                    if (!isCurrentCache) {
                        final String toPath = intent.getStringExtra ("com.evronor.lautaru.extra.TO_PATH");
                        if (null != audioCacheFileName && !audioCacheFileName.isEmpty () && null != fromUri && !fromUri.isEmpty () && null != toPath && !toPath.isEmpty ()) {
                            // All extras from the downloader broadcast are copied first, so
                            // AUTOPLAY and AUTOPLAY_INTENT go along. The three extras written
                            // after putExtras replace any copied values with the same keys.
                            Intent updaterIntent = new Intent ("com.evronor.lautaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext (), AudioCacheUpdater.class);
                            if (null != intent)
                                updaterIntent.putExtras (intent.getExtras ());
                            updaterIntent.putExtra ("com.evronor.lautaru.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra ("com.evronor.lautaru.extra.KEY", fromUri);
                            updaterIntent.putExtra ("com.evronor.lautaru.extra.PATH", toPath);
                            // Started as a foreground service, so on API 26 and later
                            // AudioCacheUpdater has to call startForeground shortly after it
                            // starts.
                            ContextCompat.startForegroundService (AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            /* When progress updates, the notification updates its message */
            if ("com.evronor.lautaru.FileDownloader.broadcast.PROGRESS".equals (action)) {
                final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.FROM_URI");
                if (null != fromUri && fromUri.length () > 0) {
                    if (isCurrentCache || cacheMap.isTracked (fromUri)) {
                        final long progressBytes = intent.getLongExtra ("com.evronor.lautaru.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra ("com.evronor.lautaru.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra ("com.evronor.lautaru.extra.TO_PATH");
                        String fileName = "";
                        if (null != toPath) {
                            fileName = toPath;
                            // Keeps the part after the last slash, or after the last backslash
                            // when there is no slash. For example, "/sdcard/a/song.mp3" gives
                            // "song.mp3", and a path with neither separator is kept whole.
                            int offset = fileName.lastIndexOf ('/');
                            if (offset < 0)
                                offset = fileName.lastIndexOf ('\\');
                            if (offset >= 0) {
                                offset += 1;
                                fileName = fileName.substring (offset);
                            }
                        }
                        Notification progressNotification = getNotificationBuilder ()
                                .setContentText (fileName)
                                .setProgress ((int) totalBytes, (int) progressBytes, false)
                                .build ();
                        notificationManager.notify (R.id.audio_download_notification, progressNotification);
                    }
                }
            }

            /* Downloading was cancelled */
            if ("com.evronor.lautaru.FileDownloader.broadcast.CANCELLED".equals (action)) {
                final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.FROM_URI");
                if (null != fromUri && fromUri.length () > 0) {
                    if (isCurrentCache || cacheMap.isTracked (fromUri)) {
                        cacheMap.setState (fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    /* Decrement the number of active downloads, and when done, save the cache. A
                     * download of a cache that was switched away from is still pending here. */
                    if (isCurrentCache || isPending (fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove (fromUri);
                            if (pendingDownloads.isEmpty ())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache ();
                            stopForeground (true);
                        }
                    }
                }
            }

            /* Downloading failed */
            if ("com.evronor.lautaru.FileDownloader.broadcast.ERROR".equals (action)) {
                final String fromUri = intent.getStringExtra ("com.evronor.lautaru.extra.FROM_URI");
                if (null != fromUri && fromUri.length () > 0) {
                    if (isCurrentCache || cacheMap.isTracked (fromUri)) {
                        cacheMap.setState (fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra ("com.evronor.lautaru.extra.ERROR_MESSAGE");
                        // Without a message, broadcastError sends an empty FILE.
                        if (null != errorMessage && errorMessage.length () > 0)
                            broadcastErrorMessage (fromUri, errorMessage);
                        else
                            broadcastError ();
                    }

                    /* Decrement the number of active downloads, and when done, save the cache. A
                     * download of a cache that was switched away from is still pending here. */
                    if (isCurrentCache || isPending (fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove (fromUri);
                            if (pendingDownloads.isEmpty ())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache ();
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens to events from {@link AudioCacheSaver} for the pending save operation, forwards them to the application,
     * and then starts loading a queued cache file, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction ();

            if ("com.evronor.lautaru.AudioCacheSaver.broadcast.SAVED".equals (action)) {
                final String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.FILENAME");
                if (null != fileName) {
                    if (fileName.equals (pendingSaveFile)) {
                        // Only SAVED for the pending name updates lastSaved and is forwarded;
                        // results for other names are ignored.
                        lastSaved = System.currentTimeMillis ();
                        Intent savedIntent = new Intent ();
                        savedIntent.setAction ("com.evronor.lautaru.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra ("com.evronor.lautaru.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast (savedIntent);
                        pendingSaveFile = "";

                        // A queued load starts only after the pending save ends, whether it
                        // succeeded, was cancelled or failed, so loading does not overlap the
                        // save.
                        if (null != queuedLoadFile && queuedLoadFile.length () > 0) {
                            startLoading (queuedLoadFile);
                            queuedLoadFile = "";
                        }
                    }
                }
            } else

            if ("com.evronor.lautaru.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
                final String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.FILENAME");
                if (null != fileName) {
                    if (fileName.equals (pendingSaveFile)) {
                        broadcastCancelled (fileName);
                        pendingSaveFile = "";

                        if (null != queuedLoadFile && queuedLoadFile.length () > 0) {
                            startLoading (queuedLoadFile);
                            queuedLoadFile = "";
                        }
                    }
                }
            } else

            if ("com.evronor.lautaru.AudioCacheSaver.broadcast.ERROR".equals (action)) {
                final String fileName = intent.getStringExtra ("com.evronor.lautaru.extra.FILENAME");
                if (null != fileName) {
                    if (fileName.equals (pendingSaveFile)) {
                        broadcastError ();
                        pendingSaveFile = "";

                        if (null != queuedLoadFile && queuedLoadFile.length () > 0) {
                            startLoading (queuedLoadFile);
                            queuedLoadFile = "";
                        }
                    }
                }
            }
        }
    }
}
