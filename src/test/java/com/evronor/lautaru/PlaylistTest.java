/*
 * Checks Playlist and AudioItem on their own, without services. It covers how next and previous
 * move through the list under each repeat mode and order, and how the builder treats mismatched
 * arrays and cancelling. It also checks how items classify and compare URLs, survive a Parcel and
 * unescape text, and when a playlist may be expanded given the network state.
 */
package com.evronor.lautaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceTrigger MANUAL = Playlist.AdvanceTrigger.MANUAL;
    private static final Playlist.AdvanceTrigger AUTOMATIC = Playlist.AdvanceTrigger.AUTOMATIC;

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndOrder() throws Exception {
        Playlist list = playlist("a", "b", "c");
        // The first automatic next on a fresh list lands on index 0, and previous from the first
        // track fails.
        assertTrue(list.next(AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.previous());
        list.setCurrentIndex(2);
        // With the default repeat mode, an automatic next past the last track fails and leaves the
        // index at 2.
        assertFalse(list.next(AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index at 2 for both automatic and manual next while still reporting
        // success.
        assertTrue(list.next(AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.previous());
        assertTrue(list.next(MANUAL));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertTrue(list.next(AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        Playlist two = playlist("a", "b");
        two.playlistMode = Playlist.PlaylistOrder.SHUFFLE;
        two.setCurrentIndex(1);
        // With two items, shuffle from index 1 can only pick 0, so it does not repeat the current
        // track when another one exists.
        assertTrue(two.next(MANUAL));
        assertEquals(0, two.getCurrentIndex());
        Playlist one = playlist("a");
        one.playlistMode = Playlist.PlaylistOrder.SHUFFLE;
        one.setCurrentIndex(0);
        // A single item in shuffle, or an empty list, has nowhere to go, so next returns false.
        assertFalse(one.next(MANUAL));
        assertFalse(new Playlist().next(MANUAL));

        AtomicReference<Object> offMain = new AtomicReference<>();
        // On another thread getItem still answers, but next throws IllegalStateException. offMain
        // holds the item unless the exception replaces it, so the assert below fails if next does
        // not throw.
        Thread worker = new Thread(() -> {
            offMain.set(list.getItem(list.size() - 1));
            try {
                list.next(MANUAL);
            } catch (IllegalStateException e) {
                offMain.set(e);
            }
        });
        worker.start();
        worker.join();
        assertTrue(offMain.get() instanceof IllegalStateException);
        // The failed call leaves the index where the ALL_TRACKS previous put it.
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void addTracksNeedsEqualArraysAndStopsWhenCancelled() {
        String[] one = {"a.mp3"};
        String[] type = {"AUDIO_FILE"};
        // The type array is empty while the others hold one entry, so no track is added and no
        // exception is thrown.
        assertEquals(0, new Playlist.PlaylistBuilder("id", "n").addTracks(one, one, one, new String[0]).build().size());
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "n");
        cancelled.cancel();
        // A builder cancelled before addTracks adds nothing and stays cancelled.
        assertEquals(0, cancelled.addTracks(one, one, one, type).build().size());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void audioItemKindsAndUrls() {
        AudioItem stream = item("https://radio.example.com:8000/jazz", AudioItem.AudioItemType.LIVE_STREAM);
        // An upper-case scheme still counts as remote, and an audio file there is downloadable,
        // while a live stream is not.
        AudioItem file = item("HTTP://example.com/show%20one.mp3", AudioItem.AudioItemType.AUDIO_FILE);
        // A relative path is an asset. The absolute path and the file URI below are not.
        AudioItem asset = item("songs/one.mp3", AudioItem.AudioItemType.AUDIO_FILE);
        assertEquals("true false false", stream.isRemote() + " " + stream.isAsset() + " " + stream.isDownloadable());
        assertEquals("true false true", file.isRemote() + " " + file.isAsset() + " " + file.isDownloadable());
        assertEquals("false true false", asset.isRemote() + " " + asset.isAsset() + " " + asset.isDownloadable());
        assertFalse(item("/sdcard/one.mp3", null).isAsset() || item("file:///sdcard/one.mp3", null).isAsset());

        // Escapes decode as UTF-8, so %C3%A9 becomes é, while + stays as it is and the malformed
        // %zz and trailing %4 are kept literally.
        assertEquals("a b+c/d\u00e9%zz%4", AudioItem.unescape("a%20b+c%2Fd%C3%A9%zz%4"));
        assertTrue(AudioItem.areEqual(null, null));
        // areEqual treats two nulls as equal and one null as unequal.
        assertFalse(AudioItem.areEqual(file, null));
        assertFalse(AudioItem.areEqual(file, AudioItem.empty()));

        // Setting artist makes the parcel round trip cover a field the builder did not fill.
        file.artist = "Host";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(file, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areEqual(file, copy));
        copy.year = "1999";
        // year counts toward equals, so changing it on the copy breaks equality.
        assertFalse(file.equals(copy));
    }

    @Test
    public void expandableWhileConnected() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(Playlist.isExpandable(context));
        // Robolectric starts with a connected network. A Wi-Fi network that is present but
        // disconnected still makes the playlist not expandable.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Playlist.isExpandable(context));
    }

    private static Playlist playlist(String... urls) {
        Playlist playlist = new Playlist();
        for (String url : urls) {
            // Items go straight into the list, skipping the builder, so each test controls every
            // URL.
            playlist.items.add(item(url, AudioItem.AudioItemType.AUDIO_FILE));
        }
        return playlist;
    }

    private static AudioItem item(String url, AudioItem.AudioItemType type) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.url = url;
        // type may be null, as for the local paths tested above.
        builder.type = type;
        return builder.build();
    }
}
