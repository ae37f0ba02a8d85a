package com.evronor.lautaru;

public class ShoutcastInfoLoader extends TrackInfoLoader<String, ShoutcastInfo> {
    public interface Listener { void onShoutcastInfoLoaded(ShoutcastInfo info); }
    public ShoutcastInfoLoader(Listener listener) { }
    @Override
    protected ShoutcastInfo doInBackground(String... urls) { return ShoutcastInfo.empty(); }
}
