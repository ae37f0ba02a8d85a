package com.evronor.lautaru;

import android.os.AsyncTask;

public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
    public interface MetadataListener { void onMetadataLoaded(AudioItem metadata); }
}
