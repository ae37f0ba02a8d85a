/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is… helpers. The last loaded or expanded playlist is held in the static currentPlaylist,
 * which later expand and save requests work on, and AudioService is told of each new one. A CANCEL
 * intent is acted on in onStartCommand on the main thread: it flags the live loader and builder,
 * and onHandleIntent checks those flags after each long step.
 */
package com.evronor.lautaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio74881_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
     * resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The last status set, mirrored to preferences by setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, replaced by each one; onDestroy and CANCEL set its state
     * to CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so the playlist outlives one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Radio74881_PlaylistManager() {
        super("Radio74881_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service that carries the file name and a max age of
     * zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio74881_PlaylistManager.class);
        intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, a stale file or an I/O error, and the loaded
     * playlist otherwise. On cancellation or FAILED it leaves the status untouched, still LOADING
     * from the caller. The other failures set their own status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // Taken before loading, so the time spent reading the file does not count toward its
            // age.
            long currentTime = System.currentTimeMillis();

            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() ||
                    (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED))
                return loaded;
            long age = currentTime - playlistLoader.timestamp;
            // With maxAge a day (86,400,000 ms) and a timestamp two days old, age is 172,800,000,
            // so the file is STALE. A timestamp in the future gives a negative age and is also
            // stale; maxAge 0 skips the test.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return loaded;
            }

            loaded = new Playlist(playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            // Update current playlist in audio service
            AudioService.onPlaylistLoaded(loaded);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, giving UNKNOWN when nothing
     * is stored yet; valueOf throws if the stored name is no longer an enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.evronor.lautaru.Radio74881.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.evronor.lautaru.Radio74881.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING; otherwise the
     * playlist is wrapped in a fresh loader and written, then PLAYLIST_SAVED is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy can see it, but onDestroy leaves the loader alone while
        // the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step, so polling readers and this instance agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Uses commit, which writes synchronously, so the status is stored before any broadcast that
     * follows.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.evronor.lautaru.Radio74881.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
            prefsEditor.putString(key, status.name());
            prefsEditor.commit();
        }
    }

    /**
     * Sends the current status name so receivers can tell which step failed; the file name and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Non-async!!!
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status on the calling thread, so the answer reflects the last step
        // recorded, even after the service has stopped.
        PlaylistStatus status = Radio74881_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio74881_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Both SAVING and EXPANDING count here; an expand with saving enabled passes through both.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio74881_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every handler path ends in a broadcast
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load when the service is torn down; the status check keeps
        // an in-progress save from being cut off.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
                        playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A builder still pending or running is cancelled too.
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
                        playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Stored before the file name is checked, so pollers see LOADING for the whole
                // request, including its failures.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME");
                // Without this extra, files older than a day are rejected as stale;
                // createLoadIntent passes 0 to turn that off.
                final long maxAge = intent.getLongExtra("com.evronor.lautaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name fails before any loader is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over the result: it is reported as CANCELLED_LOADING and no
                // loaded broadcast goes out. A builder cancelled during an earlier expand also
                // counts here.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Handle playlist
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Update current playlist
                    currentPlaylist = playlist;
                    bcIntent.putExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME", filename);
                    bcIntent.putExtra("com.evronor.lautaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(bcIntent);
                } else {
                    // Couldn't load
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                    // loader reported FAILED.
                    bcIntent.putExtra("com.evronor.lautaru.PlaylistManager.extra.STATUS", status.name());
                    bcIntent.putExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(bcIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Rebuilds the current playlist under its own id and name from four string-array
                // resources, keeping its track, position, mode and options.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = current.id;
                // All four resource ids must be given, because 0 is not a valid resource id for
                // getStringArray.
                final int filesResId = intent.getIntExtra("com.evronor.lautaru.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.evronor.lautaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.evronor.lautaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.evronor.lautaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                // True only when the flag is set and the file name is not the empty string; a
                // missing name passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = intent.getBooleanExtra(
                        "com.evronor.lautaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) &&
                        !"".equals(intent.getStringExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME"));
                final String filename = intent.getStringExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME");
                // A CANCEL that arrived earlier stops the expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (current != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building so that CANCEL or onDestroy can
                        // cancel it mid-build.
                        playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copying the playback state means the expanded playlist resumes where the
                        // current one stood.
                        playlistExpander.currentTrack = current.currentTrack;
                        playlistExpander.playbackMode = current.playbackMode;
                        playlistExpander.currentPosition = current.currentPosition;
                        playlistExpander.playbackOptions = current.playbackOptions;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }

                // A cancel that arrived during addTracks or build is reported, and the result is
                // dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // On success AudioService is told first, then currentPlaylist is replaced
                    // before the broadcast, and the optional save runs last with its own SAVING
                    // and SAVED steps.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Update current Playlist in audiostate
                    AudioService.onPlaylistExpanded(playlist);
                    // Handle playlist
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Update current playlist
                    currentPlaylist = playlist;
                    bcIntent.putExtra("com.evronor.lautaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(bcIntent);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if none is loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Does nothing
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent; super still queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
