package com.evronor.lautaru;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

public class Playlist {
    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }
    public enum PlaylistAdvanceMode { MANUAL, AUTOMATIC }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum AdvanceTrigger { MANUAL, AUTOMATIC }
    public String id, name, title, description, audioFolder;
    public PlaylistOrder playlistMode;
    public PlaylistAdvanceMode advanceMode;
    public RepeatMode repeatMode;
    public long lastModified;
    public ArrayList<AudioItem> items;
    public int currentTrack, playbackMode, currentPosition, playbackOptions;
    public AudioService.AudioState playerState = AudioService.AudioState.Stopped;
    public Playlist() { }
    public Playlist(PlaylistLoader loader, Context context, byte unused) { }
    public int getCurrentIndex() { return -1; }
    public void setCurrentIndex(int index) { }
    public boolean isCurrentIndex(int index) { return false; }
    public boolean isValidIndex(int index) { return false; }
    public AudioItem getItem(int index) { return null; }
    public String getItemUrl(int index) { return null; }
    public AudioItem getCurrentItem() { return null; }
    public int size() { return 0; }
    public boolean next(AdvanceTrigger trigger) { return false; }
    public boolean previous() { return false; }
    public boolean isSameAs(Playlist other) { return false; }
    public static void checkState() { }
    public static boolean isExpandable(Context context) { return false; }

    public static class PlaylistBuilder {
        public enum BuilderState { PENDING, RUNNING, BUILDING, FINISHED, CANCELLED }
        public volatile BuilderState state = BuilderState.PENDING;
        public String id, name, title, description, audioFolder;
        public PlaylistOrder playlistMode;
        public PlaylistAdvanceMode advanceMode;
        public RepeatMode repeatMode;
        public long timestamp;
        public ArrayList<AudioItem> items;
        public int currentTrack, playbackMode, currentPosition, playbackOptions;
        public PlaylistBuilder(Context context) { }
        public PlaylistBuilder(String id, String name) { }
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist build() { return new Playlist(); }
        public void cancel() { }
        public boolean isCancelled() { return false; }
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void load(Context context, String filename) throws IOException { }
        public void save(Context context, String filename) throws IOException { }
        public boolean isCancelled() { return false; }
    }
}
