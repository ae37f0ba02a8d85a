/*
 * A bounded least-recently-used table of CacheItem records keyed by URI, built on an
 * access-ordered LinkedHashMap, so iteration starts at the least recently used item. Every setter
 * creates the item on demand through obtain, then calls evict after releasing the lock. State
 * changes are reported only when the state actually changed, and the report is also made outside
 * the lock, so listeners never run while the map's lock is held. toJson and readJson save and
 * restore the items in recency order.
 */
package com.evronor.lautaru;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a {@link CacheItem} for each remote URI, at most {@link #size} of them. When one
 * more is added, the least recently used item is dropped, its file deleted and the
 * {@link #deleteListener} told. The {@link #statusListener} hears every state change.
 * The methods may be called from any thread; the listeners are called on the caller's thread.
 */
public class AudioCacheMap {
    /** Told when an item was dropped from the cache and its file deleted */
    public interface DeleteListener {
        void onDelete (String key, String fullPath, boolean success);
    }

    /** A map that holds nothing */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap (0, null);

    /** Hears every state change of an item */
    public AudioCacheController.StatusListener statusListener;
    /** Hears of the items dropped beyond the size limit */
    public DeleteListener deleteListener;

    /** The most items the map holds */
    private final int size;
    /** The items by remote URI, the least recently used first */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<> (16, 0.75f, true);

    public AudioCacheMap (int size, DeleteListener listener) {
        this.size = size;
        deleteListener = listener;
    }

    /** The cache folder on external storage, shared by all the maps */
    public String getDirectory () {
        return new File (Environment.getExternalStorageDirectory (), "AudioCache").getAbsolutePath ();
    }

    /**
     * Makes a name for the file of a URI from its last path segment, adding a number when another
     * item or a file of the cache folder already has that name.
     */
    public synchronized String createFileName (String uri) {
        // A last segment "My Song.mp3" becomes "My_Song.mp3", because every character outside
        // letters, digits, dot, underscore and hyphen becomes '_'.
        String name = Uri.parse (uri).getLastPathSegment ();
        name = null == name ? "" : name.replaceAll ("[^A-Za-z0-9._-]", "_");
        // An empty name, or one made only of dots, is replaced by "audio".
        if (name.replace (".", "").isEmpty ())
            name = "audio";
        final int dot = name.lastIndexOf ('.');
        // The test dot > 0 keeps a leading dot in the base: ".mp3" has base ".mp3" and no
        // extension.
        final String base = dot > 0 ? name.substring (0, dot) : name;
        final String extension = dot > 0 ? name.substring (dot) : "";
        String fileName = name;
        // If "song.mp3" is taken, the loop tries "song-1.mp3", then "song-2.mp3", and so on until
        // a name is free.
        for (int i = 1; isTaken (uri, fileName); i++)
            fileName = base + "-" + i + extension;
        return fileName;
    }

    /**
     * A name counts as taken if a file with that name already exists or another URI's item uses
     * it. The URI's own item does not block it, so downloading again keeps the same name.
     */
    private boolean isTaken (String uri, String fileName) {
        if (new File (getDirectory (), fileName).exists ())
            return true;
        for (Map.Entry<String, CacheItem> entry : items.entrySet ()) {
            if (!entry.getKey ().equals (uri) && fileName.equals (entry.getValue ().filename))
                return true;
        }
        return false;
    }

    public void setFileName (String uri, String fileName) {
        synchronized (this) {
            obtain (uri).filename = fileName;
        }
        // evict runs after the lock is released because it deletes files and calls the listener.
        // Adding an item here can push out the oldest one.
        evict ();
    }

    /** The name of the URI's file, or an empty string */
    public synchronized String getFileName (String uri) {
        // get counts as an access and moves this item to the most recent end.
        final CacheItem item = items.get (uri);
        return null != item && null != item.filename ? item.filename : "";
    }

    /** The full path of the URI's file, or an empty string when it has no file name */
    public String getFilePath (String uri) {
        final String fileName = getFileName (uri);
        return fileName.isEmpty () ? "" : new File (getDirectory (), fileName).getAbsolutePath ();
    }

    public synchronized boolean isTracked (String uri) {
        return items.containsKey (uri);
    }

    /** Whether the URI's file was downloaded (its flag is set) */
    public synchronized boolean isCached (String uri) {
        final CacheItem item = items.get (uri);
        return null != item && item.cached;
    }

    /** A copy of the URI's item, or an empty item */
    public synchronized CacheItem getItem (String uri) {
        final CacheItem item = items.get (uri);
        return null != item ? item.copy () : CacheItem.empty ();
    }

    public synchronized CacheItem.CacheState getState (String uri) {
        final CacheItem item = items.get (uri);
        return null != item ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState (String uri, CacheItem.CacheState state) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain (uri);
            // changed is computed under the lock, so the notification sent outside it still
            // reports only real transitions. Setting the same state twice sends one event.
            changed = item.state != state;
            item.state = state;
        }
        // Eviction runs before notification. With size 0, the item is dropped before the listener
        // hears of its state.
        evict ();
        if (changed)
            notifyStatus (uri, state);
    }

    public void setProgress (String uri, int bytes) {
        synchronized (this) {
            obtain (uri).bytes = bytes;
        }
        evict ();
    }

    public void setProgressState (String uri, int bytes, CacheItem.CacheState state) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain (uri);
            changed = item.state != state;
            item.bytes = bytes;
            item.state = state;
        }
        evict ();
        if (changed)
            notifyStatus (uri, state);
    }

    /** Sets or clears the flag telling that the URI's file was downloaded */
    public void setFlag (String uri, boolean flag) {
        synchronized (this) {
            obtain (uri).cached = flag;
        }
        evict ();
    }

    /** Copies the items of another map into this one, replacing those of the same URIs */
    public void mergeFrom (AudioCacheMap other) {
        // Merging a map into itself returns at once. Copying the other map under its lock, then
        // writing under this one, means the two locks are never held together.
        if (null == other || other == this)
            return;
        final List<Map.Entry<String, CacheItem>> entries = new ArrayList<> ();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet ())
                entries.add (new AbstractMap.SimpleEntry<> (entry.getKey (), entry.getValue ().copy ()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put (entry.getKey (), entry.getValue ());
        }
        // If more items were merged than size allows, the least recently used ones are evicted,
        // whether they came from this map or the other.
        evict ();
    }

    /** Writes the items, the least recently used first, as a JSON array */
    synchronized String toJson () throws JSONException {
        // Iteration keeps recency order, so reading this output with readJson rebuilds the same
        // order.
        final JSONArray array = new JSONArray ();
        for (Map.Entry<String, CacheItem> entry : items.entrySet ()) {
            final CacheItem item = entry.getValue ();
            array.put (new JSONObject ()
                    .put ("uri", entry.getKey ())
                    .put ("filename", item.filename)
                    .put ("cached", item.cached)
                    .put ("state", item.state.name ())
                    .put ("bytes", item.bytes));
        }
        return array.toString ();
    }

    /** Adds the items written by {@link #toJson()} */
    void readJson (String json) throws JSONException {
        // The text is parsed before the lock is taken, so malformed JSON throws without touching
        // the items. A bad entry partway through still leaves the earlier entries added.
        final JSONArray array = new JSONArray (json);
        synchronized (this) {
            for (int i = 0; i < array.length (); i++) {
                final JSONObject object = array.getJSONObject (i);
                final CacheItem item = obtain (object.getString ("uri"));
                item.filename = object.optString ("filename");
                item.cached = object.optBoolean ("cached");
                // A missing state becomes NONE, while an unknown state name makes valueOf throw
                // IllegalArgumentException.
                item.state = CacheItem.CacheState.valueOf (object.optString ("state", "NONE"));
                // Missing fields take optString's "" for filename, false for cached and 0 for
                // bytes.
                item.bytes = object.optInt ("bytes");
            }
        }
        evict ();
    }

    /** Gets the URI's item, adding an empty one when there is none; called holding the lock */
    private CacheItem obtain (String uri) {
        // items has no locking of its own, so callers must hold this map's lock.
        CacheItem item = items.get (uri);
        if (null == item) {
            item = CacheItem.empty ();
            items.put (uri, item);
        }
        return item;
    }

    /** Drops the least recently used items beyond the size limit and deletes their files */
    private void evict () {
        final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<> ();
        synchronized (this) {
            final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet ().iterator ();
            // For example, size 3 with 5 items removes the first two, the least recently used.
            // Removing through the iterator keeps the iteration valid.
            while (items.size () > size && iterator.hasNext ()) {
                dropped.add (iterator.next ());
                iterator.remove ();
            }
        }
        // Files are deleted after the lock is released.
        for (Map.Entry<String, CacheItem> entry : dropped) {
            final String fileName = entry.getValue ().filename;
            // An item dropped without a file name is removed silently, with no callback.
            if (null != fileName && !fileName.isEmpty ()) {
                final File file = new File (getDirectory (), fileName);
                // A file that is already missing counts as success. Only a failed delete of an
                // existing file reports false.
                final boolean success = !file.exists () || file.delete ();
                // The field is read once into a local, so it cannot turn null between the check
                // and the call.
                final DeleteListener listener = deleteListener;
                if (null != listener)
                    listener.onDelete (entry.getKey (), file.getAbsolutePath (), success);
            }
        }
    }

    private void notifyStatus (String uri, CacheItem.CacheState state) {
        final AudioCacheController.StatusListener listener = statusListener;
        if (null != listener)
            listener.onStatusChanged (uri, state);
    }
}
