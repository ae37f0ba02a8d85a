package com.evronor.lautaru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
    public enum AudioState { Preparing, Playing, Paused, Stopped }
    public int playerType;
    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }
    public String getPlayAction() { return "com.evronor.lautaru.audio.action.PLAY"; }
    public String getPauseAction() { return "com.evronor.lautaru.audio.action.PAUSE"; }
    public String getStopAction() { return "com.evronor.lautaru.audio.action.STOP"; }
    public String getPreviousAction() { return "com.evronor.lautaru.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.evronor.lautaru.audio.action.NEXT"; }
    public int getPosition() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isActive() { return false; }
    public boolean isStreaming() { return false; }
    public AudioState getState() { return AudioState.Stopped; }
    public AudioItem getCurrentItem() { return null; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public Playlist.PlaylistOrder getPlaylistMode() { return Playlist.PlaylistOrder.SEQUENTIAL; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public void setDebugMode(boolean debug) { }
    public void resetPosition() { }
    public String getNowPlayingText() { return ""; }
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
}
