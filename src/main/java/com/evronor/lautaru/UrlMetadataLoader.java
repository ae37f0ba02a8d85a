package com.evronor.lautaru;

public class UrlMetadataLoader extends TrackInfoLoader<String, AudioItem> {
    public UrlMetadataLoader(MetadataListener listener) { }
    @Override
    protected AudioItem doInBackground(String... urls) { return null; }
}
