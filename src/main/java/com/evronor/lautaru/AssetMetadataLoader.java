/*
 * Reads a track's tags from a packaged asset. doInBackground points a MediaMetadataRetriever at
 * the asset's byte range and builds the AudioItem with readMetadata. onPostExecute hands the
 * result to the listener, and that result is null when reading failed.
 */
package com.evronor.lautaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year of an audio file bundled in the assets. The file
 * descriptor is closed when done.
 */
public class AssetMetadataLoader extends TrackInfoLoader<AssetFileDescriptor, AudioItem> {
    private final MetadataListener listener;

    public AssetMetadataLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; any others are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select this file's slice of the packaged asset data, rather
            // than the whole underlying file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or from reading turns into null, and the
            // listener receives that null as it is.
            return null;
        } finally {
            // This runs on every path, so the retriever and the descriptor are released whether or
            // not reading worked.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Nothing more to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
