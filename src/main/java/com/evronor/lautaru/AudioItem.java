package com.evronor.lautaru;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {
    public String url, title, description, artist, album, year;
    public AudioItemType type;
    public enum AudioItemType { AUDIO_FILE, LIVE_STREAM; public boolean isLiveStream() { return this == LIVE_STREAM; } }
    public static class AudioItemBuilder { public String url, title, description; public AudioItemType type; public AudioItem build() { AudioItem i = new AudioItem(); i.url = url; i.title = title; i.description = description; i.type = type; return i; } }
    public boolean isRemote() { return false; }
    public boolean isAsset() { return false; }
    public boolean isDownloadable() { return false; }
    public static boolean areEqual(AudioItem a, AudioItem b) { return a == b; }
    public static AudioItem empty() { return new AudioItem(); }
    public static String unescape(String url) { return url; }
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel dest, int flags) { }
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
