/*
 * Background task that opens the first URL given to execute with MediaMetadataRetriever, reads its
 * tags through readMetadata and hands the item, or null, to the listener on the main thread.
 */
package com.evronor.lautaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year of the audio file at a URL.
 */
public class UrlMetadataLoader extends TrackInfoLoader<String, AudioItem> {
    private final MetadataListener listener;

    public UrlMetadataLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers also reads http and https sources, not just local paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened throws here and the listener gets null, the same
            // answer as for an untagged file; with no URL at all, urls[0] throws
            // ArrayIndexOutOfBoundsException, which also ends up here.
            return null;
        } finally {
            // Runs on every path, the null returns included, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem metadata) {
        // AsyncTask calls onCancelled instead of this after a cancel, so a cancelled load never
        // reaches the listener.
        listener.onMetadataLoaded(metadata);
    }
}
