/*
 * Plays a Playlist with one MediaPlayer at a time. Commands arrive as start intents in
 * onStartCommand. Playlists the playlist manager loaded or expanded arrive through the static
 * running reference and are posted to the main looper, so takePlaylist runs on the main thread.
 * play always releases the old player and prepares a new one asynchronously. onPrepared starts the
 * player only if the state is still Preparing, which is how a pause during preparation takes
 * effect. Every state change goes through setState, which copies it into the playlist, moves the
 * service into or out of the foreground and broadcasts it. stop also ends the service.
 */
package com.evronor.lautaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the items of its playlist with a {@link MediaPlayer} and tells the screen about it through
 * local broadcasts. Radio74881 binds it for its calls and starts it with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT intents.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener {
    public enum AudioState { Preparing, Playing, Paused, Stopped }

    private static final String TAG = "AudioService";
    private static final String ACTION = "com.evronor.lautaru.audio.action.";
    private static final String BROADCAST = "com.evronor.lautaru.broadcast.";
    private static final String EXTRA = "com.evronor.lautaru.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The service that runs, told by the playlist manager what it loaded or expanded. */
    private static AudioService running;

    /** Passed along with STATE_CHANGED; Radio74881 sets it at each hand-over of a playlist. */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    /** The item handed to the player last. */
    private AudioItem currentItem;
    private boolean prepared;
    /**
     * volatile so that reads from other threads see the latest state.
     */
    private volatile AudioState state = AudioState.Stopped;
    private boolean debug;
    /** The playlist that a PLAY intent waits for, and the track it plays once it is loaded. */
    private String pendingPlaylistId;
    /**
     * Used only when the playlist named by pendingPlaylistId arrives. An invalid index then takes
     * that playlist without playing anything.
     */
    private int pendingTrackIndex;

    /** Called on the playlist manager's worker thread with the playlist it loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on the playlist manager's worker thread with the playlist it expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // running is read when the posted task runs, so a service destroyed in the meantime is
        // skipped, and so is a null playlist.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null && playlist != null) {
                    running.takePlaylist(playlist);
                }
            }
        });
    }

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }
    public String getNextAction() { return ACTION + "NEXT"; }

    /** The position in the current item in milliseconds, -1 when there is none. */
    public int getPosition() {
        // -1 when the service is stopped, there is no player, or the player is not prepared yet.
        // Only a prepared player is asked for its position.
        return player != null && prepared && isActive() ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() { return state == AudioState.Playing; }
    public boolean isPaused() { return state == AudioState.Paused; }
    public boolean isStopped() { return state == AudioState.Stopped; }

    /** Whether an item is preparing, playing or paused. */
    public boolean isActive() { return state != AudioState.Stopped; }

    /** Whether the active item plays from a remote URL. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return isActive() && item != null && item.isRemote();
    }

    public AudioState getState() { return state; }

    /** The item that the player plays or played last, else the playlist's current item. */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        // Before the first play, currentItem is null, so the playlist's current item stands in.
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public Playlist.PlaylistOrder getPlaylistMode() {
        // A null playlist, or a playlist with no mode, falls back to SEQUENTIAL.
        return playlist != null && playlist.playlistMode != null ? playlist.playlistMode : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped; it is not kept for a later playlist.
            playlist.repeatMode = mode;
        }
    }

    /** Logs the service's steps while on. */
    public void setDebugMode(boolean debug) { this.debug = debug; }

    /** Moves back to the start of the current item. */
    public void resetPosition() {
        if (player != null && prepared) {
            player.seekTo(0);
        }
        // POSITION_CHANGED with 0 is sent even when there is no prepared player.
        Intent intent = broadcastIntent("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", 0);
        send(intent);
    }

    /** The current item's title (its URL when it has none); R.string.no_track when there is no item. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return getString(R.string.no_track);
        }
        // An empty title falls back to the url, just as a null title does.
        return item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        // Notification channels exist only from Android O. On earlier versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (debug) {
            Log.d(TAG, "onStartCommand " + action);
        }
        if (getPlayAction().equals(action)) {
            // PLAYER_TYPE is optional; without it the previous value stays.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            // A pause in any other state (Paused or Stopped) does nothing.
            if (state == AudioState.Playing) {
                player.pause();
                setState(AudioState.Paused);
            } else if (state == AudioState.Preparing) {
                // onPrepared then leaves the player paused
                setState(AudioState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // If previous() returns false, playback is left as it is.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL tells the playlist that the user asked to advance, as opposed to AUTOMATIC at
            // the end of an item.
            if (playlist != null && playlist.next(Playlist.AdvanceTrigger.MANUAL)) {
                play(playlist.getCurrentItem());
            }
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist. A PLAYLIST_ID that the service does not hold sends the
     * PLAYLIST_LOAD_INTENT and waits for onPlaylistLoaded to bring that playlist. The paused item
     * resumes, and the item that already plays goes on.
     */
    private void onPlay(Intent intent) {
        // -1 when the extra is missing. If isValidIndex rejects the index, the current index is
        // kept.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // For a first or a different playlist, the request is remembered and loading is requested;
        // takePlaylist finishes the job.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "The playlist load intent was cancelled", e);
                }
            }
            // This returns even without a load intent, and the request waits until a playlist with
            // a matching id arrives.
            return;
        }
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // When the item has the same url as the last one handed to the player, the player resumes
        // or carries on instead of restarting. Only the Stopped state falls through to play.
        if (player != null && currentItem != null && item.url != null && item.url.equals(currentItem.url)) {
            if (state == AudioState.Paused) {
                if (prepared) {
                    player.start();
                    setState(AudioState.Playing);
                } else {
                    // The item was paused before preparation finished, so the state returns to
                    // Preparing and onPrepared will start it.
                    setState(AudioState.Preparing);
                }
                return;
            } else if (state != AudioState.Stopped) {
                return;
            }
        }
        play(item);
    }

    /**
     * Takes a playlist that the playlist manager loaded or expanded: the one a PLAY intent waits
     * for, else only where the service holds none, or holds the same one and the new one has
     * items. The current item stays current, found by URL.
     */
    private void takePlaylist(Playlist loaded) {
        Playlist.checkState();
        // The awaited playlist is always taken and replaces the current one, even if it is empty.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            // An invalid pending index, including -1, takes the playlist but plays nothing.
            if (loaded.isValidIndex(pendingTrackIndex)) {
                loaded.setCurrentIndex(pendingTrackIndex);
                play(loaded.getCurrentItem());
            }
            return;
        }
        // Apart from that case, a held playlist is replaced only by a non-empty one that isSameAs
        // accepts; all others are dropped.
        if (playlist != null && !(playlist.isSameAs(loaded) && loaded.size() > 0)) {
            return;
        }
        // Matching by url keeps the playing track selected in the new copy, and the first match
        // wins. With no match, the loaded playlist's own index stays.
        if (currentItem != null && currentItem.url != null) {
            for (int i = 0; i < loaded.size(); i++) {
                if (currentItem.url.equals(loaded.getItemUrl(i))) {
                    loaded.setCurrentIndex(i);
                    break;
                }
            }
        }
        // The new playlist receives the current state, because setState writes only to the
        // playlist the service holds.
        loaded.playerState = state;
        playlist = loaded;
    }

    /** Prepares the item in a new player; onPrepared starts it. */
    private void play(AudioItem item) {
        // Releasing first also clears prepared, so position queries and pauses treat the new
        // player as unprepared.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // These broadcasts go out before the data source is set. A failed open therefore shows as
        // TRACK_CHANGED and Preparing, then Stopped and ERROR.
        send(broadcastIntent("TRACK_CHANGED"));
        setState(AudioState.Preparing);
        Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(textIntent);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.audioFolder : null;
                // For example, folder "audio" and url "a.mp3" open the asset "audio/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                // try-with-resources closes the descriptor right after setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; onPrepared or onError is called later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "Unable to open " + item.url, e);
            stopWithError(getString(R.string.audio_error_cannot_open));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set even while paused, so a later PLAY can start the player directly.
        prepared = true;
        if (state == AudioState.Preparing) {
            mp.start();
            setState(AudioState.Playing);
        }
    }

    /** At the end of an item the playlist advances by its repeat and shuffle modes, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes. A false result means the
        // end has been reached.
        if (playlist != null && playlist.next(Playlist.AdvanceTrigger.AUTOMATIC)) {
            play(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String reason;
        // The detail code in extra picks the message. Any other code puts both what and extra into
        // the text.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                reason = getString(R.string.audio_error_io);
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                reason = getString(R.string.audio_error_timed_out);
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                reason = getString(R.string.audio_error_unsupported);
                break;
            default:
                reason = getString(R.string.audio_error_unknown, what, extra);
                break;
        }
        stopWithError(reason);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(AudioState.Stopped);
        // stopSelf ends the started service, but a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    /** Stops the player, then broadcasts ERROR with the item's title and the reason. */
    private void stopWithError(String reason) {
        // The title is taken before stop and ERROR is sent after it, so receivers see the Stopped
        // state change before the error.
        String title = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
        String message = getString(R.string.audio_error, title, reason);
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player.
        prepared = false;
    }

    /** Copies the state to the playlist, keeps the service in the foreground while it plays, and broadcasts it. */
    private void setState(AudioState newState) {
        if (debug) {
            Log.d(TAG, state + " -> " + newState);
        }
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == AudioState.Preparing || newState == AudioState.Playing) {
            // The service is in the foreground while preparing or playing. Calling this again with
            // the same id replaces the notification, which refreshes its text.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused leaves the foreground but keeps the notification; Stopped removes the
            // notification as well.
            stopForeground(newState == AudioState.Stopped);
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
    }

    /** A notification whose tap reopens the activity that the playlist's id names. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // The playlist's id is used as the name of the activity class to reopen.
            Intent intent = new Intent().setClassName(this, playlist.id);
            // Together, CLEAR_TOP and SINGLE_TOP bring an existing instance of that activity
            // forward and deliver the intent to it, instead of creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private static Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Receivers must list CATEGORY_DEFAULT in their filter to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
