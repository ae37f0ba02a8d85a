/*
 * Holds one track's data, with helpers that classify the url by its scheme. Equality compares all
 * seven fields, while hashCode uses only the url. The two stay consistent because equal items
 * always share a url. The Parcel form writes the fields in a fixed order, and createFromParcel
 * must read them back in exactly that order.
 */
package com.evronor.lautaru;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One entry of a playlist: a live stream, a remote file or a file among the app's assets. It is
 * Parcelable, so it can travel in a saved Bundle and in an intent.
 */
public class AudioItem implements Parcelable {
    public String url, title, description, artist, album, year;
    public AudioItemType type;

    /** The names are those that R.array.Radio74881_track_types uses. */
    public enum AudioItemType {
        AUDIO_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The builder sets only url, title, description and type. artist, album and year stay null
     * unless they are assigned directly.
     */
    public static class AudioItemBuilder {
        public String url, title, description;
        public AudioItemType type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    public AudioItem() {
    }

    /** True for an http or https url. */
    public boolean isRemote() {
        // A null url, or one without a scheme, gives a null scheme, which equalsIgnoreCase
        // rejects. The comparison ignores case, so "HTTPS" also counts as remote.
        String scheme = url != null ? Uri.parse(url).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * True for a relative file name, with no scheme: the file is read from assets/, inside the
     * playlist's audioFolder when it has one.
     */
    public boolean isAsset() {
        return url != null && url.length() > 0 && !url.startsWith("/") && Uri.parse(url).getScheme() == null;
    }

    /** A remote file can be downloaded to the cache; a live stream cannot. */
    public boolean isDownloadable() {
        // A null type counts as a file, so a remote item with no type can be downloaded.
        return isRemote() && (type == null || !type.isLiveStream());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectsCompat.equals(url, other.url)
                && ObjectsCompat.equals(title, other.title)
                && ObjectsCompat.equals(description, other.description)
                && type == other.type
                && ObjectsCompat.equals(artist, other.artist)
                && ObjectsCompat.equals(album, other.album)
                && ObjectsCompat.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // Items that differ only in their title share a hash but are still unequal. A null url
        // hashes to 0.
        return url != null ? url.hashCode() : 0;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal here; a null and an item are not.
        return ObjectsCompat.equals(a, b);
    }

    /** An item with no url, which matches no item of a playlist. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Decodes the %XX escapes of a url as UTF-8 and leaves everything else, '+' included, as it
     * is. A '%' not followed by two hex digits stays as it is.
     */
    public static String unescape(String url) {
        // A url with no '%' has nothing to decode, so the same string is returned.
        if (url == null || url.indexOf('%') < 0) {
            return url;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(url.length());
        int i = 0;
        while (i < url.length()) {
            char c = url.charAt(i);
            // The test i + 2 < length needs both hex digits to be present, so "a%2" stays "a%2". A
            // pair that is not hex, as in "%zz", is also copied as it is.
            if (c == '%' && i + 2 < url.length()) {
                int high = Character.digit(url.charAt(i + 1), 16);
                int low = Character.digit(url.charAt(i + 2), 16);
                if (high >= 0 && low >= 0) {
                    // Escapes are collected as raw bytes, so a multi-byte sequence decodes as one
                    // character only in the final decode: "%C3%A9" becomes "é".
                    bytes.write(high * 16 + low);
                    i += 3;
                    continue;
                }
            }
            // A surrogate pair is encoded as one unit, because a lone high surrogate would not
            // encode to that character's UTF-8 bytes.
            int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
            byte[] encoded = url.substring(i, end).getBytes(StandardCharsets.UTF_8);
            bytes.write(encoded, 0, encoded.length);
            i = end;
        }
        // Escaped bytes that are not valid UTF-8 become replacement characters when decoded here.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        // The enum is written as its name, and a null type as null, so createFromParcel can
        // restore a missing type as null.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            String type = in.readString();
            // The name always comes from writeToParcel, so valueOf receives one of the enum's own
            // names.
            item.type = type != null ? AudioItemType.valueOf(type) : null;
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
