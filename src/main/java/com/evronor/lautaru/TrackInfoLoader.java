/*
 * Shared base for the background tasks that read a track's tags, holding the listener type they
 * report to and two static helpers. UrlMetadataLoader sets a MediaMetadataRetriever's data source
 * in doInBackground, passes the retriever to readMetadata, and calls release in a finally block
 * whatever happened. Keeping every such loader under one AsyncTask type lets the dialog cancel
 * whichever one it holds.
 */
package com.evronor.lautaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the loaders behind the track info dialog, so that one cancel(true) stops whichever of
 * them is running.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Called on the main thread with the metadata read, or with null when none could be read. */
    public interface MetadataListener { void onMetadataLoaded(AudioItem metadata); }

    /**
     * Reads the title, artist, album and year from a retriever whose data source is set.
     *
     * @return An item with the values read, or null when the source has none of them.
     */
    static AudioItem readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // An item is built as soon as any one of the four keys is present, so a file tagged with
        // only a year still yields an item; null means a source with no tags at all.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        // Only the title goes through the builder; artist, album and year are assigned to the
        // built item's fields afterwards.
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.title = title;
        AudioItem item = builder.build();
        item.artist = artist;
        item.album = album;
        item.year = year;
        return item;
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        // Any IOException from release is dropped, so the call can sit in a finally block without
        // replacing the value being returned.
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to do with it
        }
    }
}
