/*
 * Holds one URI's cache record as plain public fields; copy gives a separate record, so one can be
 * changed without touching the other.
 */
package com.evronor.lautaru;

/**
 * What the audio cache knows about one remote URI: the name of its file in the cache folder,
 * whether that file holds the download (the flag), the item's state and the bytes received.
 */
public class CacheItem {
    /** The states of a cache item: download states, then player states */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /** The name of the item's file in the cache folder, empty while it has none */
    public String filename = "";
    /** Set when the file was downloaded, cleared when it is deleted */
    public boolean cached;
    /** The item's state */
    public CacheState state = CacheState.NONE;
    /** The number of received bytes */
    public int bytes;

    /** Returns a new item that holds nothing */
    public static CacheItem empty () {
        return new CacheItem ();
    }

    /** Returns a copy of the item */
    CacheItem copy () {
        // Starts from a fresh item and assigns each field, so any field not assigned here would
        // keep its default in the copy.
        final CacheItem item = new CacheItem ();
        item.filename = filename;
        item.cached = cached;
        item.state = state;
        item.bytes = bytes;
        return item;
    }
}
