package com.evronor.lautaru;

import android.content.res.AssetFileDescriptor;

public class AssetMetadataLoader extends TrackInfoLoader<AssetFileDescriptor, AudioItem> {
    public AssetMetadataLoader(MetadataListener listener) { }
    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) { return null; }
}
