/*
 * Holds an ordered list of audio items with the index of the current track and the order, repeat
 * and advance settings that decide where next and previous go; those two check that they run on
 * the main thread. PlaylistBuilder fills items from parallel string arrays and copies them into a
 * new Playlist. PlaylistLoader reads or writes one as JSON in the app's private files, and the
 * Playlist(loader, context) constructor then takes over what it read. Both helpers keep a volatile
 * state that another thread can set to CANCELLED to stop the work at its next check.
 */
package com.evronor.lautaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.util.ObjectsCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

/**
 * A list of audio items with the current track, the order and repeat modes, and the state of the
 * player that plays it. The screen and AudioService share instances, on the main thread.
 */
public class Playlist {
    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }
    public enum PlaylistAdvanceMode { MANUAL, AUTOMATIC }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    /** AUTOMATIC when a track has ended, MANUAL when the user asks for the next one. */
    public enum AdvanceTrigger { MANUAL, AUTOMATIC }

    /**
     * One generator for all playlists, used only for SHUFFLE picks.
     */
    private static final Random RANDOM = new Random();

    public String id, name, title, description, audioFolder;
    public PlaylistOrder playlistMode = PlaylistOrder.SEQUENTIAL;
    public PlaylistAdvanceMode advanceMode = PlaylistAdvanceMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastModified;
    /**
     * May be replaced as a whole, as the loader constructor does; size treats null as empty.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** The index of the current track, -1 for none. */
    public int currentTrack = -1;
    /**
     * Stored, copied and saved as given; nothing here reads their meaning.
     */
    public int playbackMode, currentPosition, playbackOptions;
    /** Stopped until a player sets it. */
    public AudioService.AudioState playerState = AudioService.AudioState.Stopped;

    public Playlist() {
    }

    /** The playlist that {@link PlaylistLoader#load} read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Precondition: load has read a file, or the loader was made with a playlist, since
        // loader.playlist is read without a check.
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        description = read.description;
        audioFolder = read.audioFolder;
        playlistMode = read.playlistMode;
        advanceMode = read.advanceMode;
        repeatMode = read.repeatMode;
        lastModified = read.lastModified;
        // The item list is shared with the loader's playlist, not copied; playerState is left at
        // Stopped.
        items = read.items;
        currentTrack = read.currentTrack;
        playbackMode = read.playbackMode;
        currentPosition = read.currentPosition;
        playbackOptions = read.playbackOptions;
    }

    /** The current track's index, or -1 when there is none. */
    public int getCurrentIndex() {
        // currentTrack is not checked when set, so a stale index past a shrunk list reads as -1
        // here rather than failing.
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    public void setCurrentIndex(int index) {
        // No range check: -1 clears the track, and an out-of-range value is kept but reported as
        // none by getCurrentIndex and getCurrentItem.
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        // Example: with 3 items and currentTrack 5, isCurrentIndex(5) is false because 5 is not a
        // valid index.
        return isValidIndex(index) && index == currentTrack;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public int size() {
        // A null items list, possible since the field is public, counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * Moves to the next track and returns whether there is a track to play. With repeatMode
     * ONE_TRACK, a track that has ended (AUTOMATIC) plays again, while a MANUAL advance moves on.
     * With no current track, the first one (a random one in SHUFFLE order) becomes current.
     * Main thread only.
     */
    public boolean next(AdvanceTrigger trigger) {
        checkState();
        // The ONE_TRACK repeat holds only an ended track; with no current track even an automatic
        // advance falls through to move and picks a first one.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == AdvanceTrigger.AUTOMATIC
                && getCurrentIndex() != -1) {
            return true;
        }
        return move(1);
    }

    /** Moves to the previous track, as a manual advance; returns whether it moved. Main thread only. */
    public boolean previous() {
        checkState();
        // previous has no trigger, so ONE_TRACK never holds it back; in SHUFFLE order it picks a
        // random track just as next does.
        return move(-1);
    }

    /**
     * In SHUFFLE order another track is picked at random. Otherwise the index steps by one; past
     * either end it wraps around with ALL_TRACKS, and otherwise stays put and false is returned.
     */
    private boolean move(int step) {
        int size = size();
        int index = getCurrentIndex();
        if (size == 0) {
            return false;
        }
        // An invalid current index, -1 or out of range, starts afresh at the first or a random
        // track, whatever the step.
        if (index == -1) {
            currentTrack = playlistMode == PlaylistOrder.SHUFFLE ? RANDOM.nextInt(size) : 0;
            return true;
        }
        // With one item SHUFFLE falls through to stepping, so the repeat rules apply: the single
        // item moves to itself only under ALL_TRACKS.
        if (playlistMode == PlaylistOrder.SHUFFLE && size > 1) {
            // Draws from size - 1 slots and skips over the current index, so the same track never
            // comes twice in a row and the others are equally likely. Example: size 5, index 2;
            // draws 0 and 1 stay, 2 and 3 become 3 and 4.
            int other = RANDOM.nextInt(size - 1);
            currentTrack = other < index ? other : other + 1;
            return true;
        }
        int target = index + step;
        if (target < 0 || target >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // currentTrack is left unchanged, so at either end of the list the current track
                // stays current.
                return false;
            }
            // Adding size before the modulo turns -1 into the last index: with size 4, -1 gives 3
            // and 4 gives 0.
            target = (target + size) % size;
        }
        currentTrack = target;
        return true;
    }

    /** The same playlist, perhaps another instance or another version of it: same id and name. */
    public boolean isSameAs(Playlist other) {
        // ObjectsCompat.equals counts two nulls as equal, so two playlists without id and name are
        // the same.
        return other != null && ObjectsCompat.equals(id, other.id) && ObjectsCompat.equals(name, other.name);
    }

    /**
     * Throws IllegalStateException off the main thread, where the screen and AudioService share
     * playlist instances.
     */
    public static void checkState() {
        // Compares loopers, so a background thread with a Looper of its own is still rejected.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A shared playlist is changed off the main thread");
        }
    }

    /**
     * True while a network connection is up: then the playlist manager loads, expands and saves
     * the playlist; offline the screen builds it from its resources.
     */
    public static boolean isExpandable(Context context) {
        // The same test as NetworkChecker.isAvailable but through the given Context, so it does
        // not depend on NetworkChecker having one.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    public static class PlaylistBuilder {
        public enum BuilderState { PENDING, RUNNING, BUILDING, FINISHED, CANCELLED }
        /**
         * Volatile, so a cancel from another thread is seen by addTracks before its next item.
         */
        public volatile BuilderState state = BuilderState.PENDING;
        public String id, name;
        public PlaylistOrder playlistMode = PlaylistOrder.SEQUENTIAL;
        public PlaylistAdvanceMode advanceMode = PlaylistAdvanceMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        /**
         * Null until addTracks runs; build then leaves the new playlist's own empty list in place.
         */
        public ArrayList<AudioItem> items;
        public int currentTrack = -1;
        public int playbackMode, currentPosition, playbackOptions;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds an item for each entry of the four arrays: url, title, description and the name of
         * its AudioItemType. Nothing is added unless the four have the same length; adding stops
         * when the builder is cancelled. A type name that is not an AudioItemType constant throws
         * IllegalArgumentException.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before the call is left untouched, items and timestamp included.
            if (isCancelled()) {
                return this;
            }
            state = BuilderState.RUNNING;
            if (items == null) {
                items = new ArrayList<>();
            }
            // Any null array or unequal lengths add nothing but still stamp the time and mark the
            // builder FINISHED.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length
                    && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length; ++i) {
                    // A cancel part-way returns at once, keeping the items added so far and
                    // leaving timestamp as it was.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.url = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf throws before the item is added; earlier items stay and the state is
                    // left RUNNING.
                    itemBuilder.type = AudioItem.AudioItemType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            // Becomes the built playlist's lastModified; each call replaces it.
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) {
                state = BuilderState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.playlistMode = playlistMode;
            playlist.advanceMode = advanceMode;
            playlist.repeatMode = repeatMode;
            playlist.lastModified = timestamp;
            if (items != null) {
                // The playlist gets its own list, so later addTracks calls do not change a
                // playlist already built; the AudioItem objects are shared.
                playlist.items = new ArrayList<>(items);
            }
            playlist.currentTrack = currentTrack;
            playlist.playbackMode = playbackMode;
            playlist.currentPosition = currentPosition;
            playlist.playbackOptions = playbackOptions;
            return playlist;
        }

        /** May be called from another thread; addTracks stops at the next item. */
        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }
        /**
         * Public and volatile; load checks it for CANCELLED before reading and again after
         * parsing.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file that was loaded or saved last was saved. */
        public long timestamp;
        /**
         * Holds the playlist to save, or after load the one read; the Playlist(loader, context)
         * constructor reads it directly.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; new Playlist(loader, context) then makes the playlist it holds.
         * Throws FileNotFoundException when there is no file and IOException when it cannot be
         * read, bad JSON included. A loader cancelled meanwhile returns with nothing read.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled beforehand returns without changing its state, timestamp or
            // playlist.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                // The whole file is read into memory and parsed at once, so the cancel check below
                // can stop only the conversion, not the read.
                JSONObject json = new JSONObject(read(context, filename));
                if (isCancelled()) {
                    return;
                }
                Playlist read = new Playlist();
                // Missing string fields read as null, while a missing number or items array throws
                // JSONException and so fails the load.
                read.id = string(json, "id");
                read.name = string(json, "name");
                read.title = string(json, "title");
                read.description = string(json, "description");
                read.audioFolder = string(json, "audioFolder");
                // A missing mode stays null rather than the default; an unknown name throws
                // IllegalArgumentException, turned into an IOException below.
                read.playlistMode = constant(PlaylistOrder.class, string(json, "playlistMode"));
                read.advanceMode = constant(PlaylistAdvanceMode.class, string(json, "advanceMode"));
                read.repeatMode = constant(RepeatMode.class, string(json, "repeatMode"));
                read.lastModified = json.getLong("lastModified");
                read.currentTrack = json.getInt("currentTrack");
                read.playbackMode = json.getInt("playbackMode");
                read.currentPosition = json.getInt("currentPosition");
                read.playbackOptions = json.getInt("playbackOptions");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.url = string(entry, "url");
                    item.title = string(entry, "title");
                    item.description = string(entry, "description");
                    item.type = constant(AudioItem.AudioItemType.class, string(entry, "type"));
                    item.artist = string(entry, "artist");
                    item.album = string(entry, "album");
                    item.year = string(entry, "year");
                    // read.items starts as the empty list made by the Playlist constructor.
                    read.items.add(item);
                }
                timestamp = json.getLong("saved");
                // Kept even when the loader was cancelled during the conversion; only the FINISHED
                // state is withheld.
                playlist = read;
                if (!isCancelled()) {
                    state = LoaderState.FINISHED;
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        /** Writes the playlist given to the constructor, with the time now as its saved time. */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, save does not check for CANCELLED and overwrites that state.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name, which load then reads.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // saved is the write time and becomes timestamp, while lastModified keeps the
                // playlist's own time, so the two can differ.
                json.put("saved", now);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("audioFolder", playlist.audioFolder);
                // Enums are stored by name; a null value makes put remove the key, which load
                // reads back as null.
                json.put("playlistMode", name(playlist.playlistMode));
                json.put("advanceMode", name(playlist.advanceMode));
                json.put("repeatMode", name(playlist.repeatMode));
                json.put("lastModified", playlist.lastModified);
                json.put("currentTrack", playlist.currentTrack);
                json.put("playbackMode", playlist.playbackMode);
                json.put("currentPosition", playlist.currentPosition);
                json.put("playbackOptions", playlist.playbackOptions);
                JSONArray array = new JSONArray();
                // Bounded by size(), so a null items list saves an empty array.
                for (int i = 0; i < playlist.size(); ++i) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", name(item.type));
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                json.put("items", array);
                // Written as UTF-8 bytes, matching the decoding in read.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // Set only after the write succeeded, so a failed save keeps the previous time.
                timestamp = now;
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist file " + filename, e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private static String read(Context context, String filename) throws IOException {
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        /** A missing or null value reads as null. */
        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key and for a JSON null alike, so neither throws; other
            // values are turned into strings by getString.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E constant(Class<E> type, String name) {
            // Enum.valueOf matches names exactly, case included, and throws
            // IllegalArgumentException for any other name.
            return name != null ? Enum.valueOf(type, name) : null;
        }

        private static String name(Enum<?> constant) {
            return constant != null ? constant.name() : null;
        }
    }
}
