/*
 * Runs SetRingtoneService under Robolectric with three test fixtures: a loopback HTTP server that
 * serves AUDIO at /tone.mp3, a fake media provider that numbers inserted rows, and a local
 * broadcast receiver that records result actions in arrival order. Each test hands the service an
 * AudioItem, a folder and a ringtone type through start. It then checks the copied file, the
 * default sound URI that RingtoneManager reports, and the list of broadcasts.
 */
package com.evronor.lautaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions share this prefix, and the receiver strips it, so broadcasts
     * holds bare names such as RINGTONE_SET.
     */
    private static final String PREFIX = "com.evronor.lautaru.SetRingtoneService.";
    /**
     * The exact bytes the server sends, compared byte for byte with the copied file.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Shared by the fake provider and the assertions. JUnit makes a new instance for each test, so
     * numbering restarts at 0 and the first insert gets id 1.
     */
    private long nextId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // Only paths under /tone.mp3 reach this handler, so /missing.mp3 gets the server's own
            // 404.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, because it differs on every run.
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();

        // The phone's media provider: it numbers the inserted audio and reports its type
        ContentProvider media = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return "audio/mpeg"; }
            // Each insert returns the given URI with the next id appended; the first insert into
            // the external audio table ends in /1.
            public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++nextId); }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        };
        // MediaStore URIs use the authority "media", so the service's resolver calls on them land
        // in this provider.
        ShadowContentResolver.registerProviderInternal("media", media);

        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if every one of its categories is in the filter, so broadcasts
        // that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test builds its own server.
        server.stop(0);
    }

    /**
     * The tests assert right after this returns, so they rely on phone.deliver() having let the
     * service's work and broadcasts finish.
     */
    private void start(String url, AudioItem.AudioItemType itemType, int type) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.url = url;
        builder.title = "Tone";
        builder.type = itemType;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", builder.build());
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        app.startService(intent);
        phone.deliver();
    }

    @Test
    public void remoteFileBecomesDefaultSoundOfEachType() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            start(base + "/tone.mp3", AudioItem.AudioItemType.AUDIO_FILE, types[i]);

            // The copy takes the last path segment of the URL as its name and goes to the public
            // folder that matches types[i].
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone.mp3");
            assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
            // Every run inserts a new row, so the default URIs end in 1, 2 and 3 for the ringtone,
            // notification and alarm passes.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void itemThatCannotBeCopiedBroadcastsError() {
        // A missing remote file, a missing asset and a live stream
        start(base + "/missing.mp3", AudioItem.AudioItemType.AUDIO_FILE, RingtoneManager.TYPE_ALARM);
        start("missing.mp3", AudioItem.AudioItemType.AUDIO_FILE, RingtoneManager.TYPE_ALARM);
        // The server serves this URL without error, so the LIVE_STREAM type alone must cause the
        // error.
        start(base + "/tone.mp3", AudioItem.AudioItemType.LIVE_STREAM, RingtoneManager.TYPE_ALARM);

        assertEquals(List.of("ERROR", "ERROR", "ERROR"), broadcasts);
        // None of the three failures leaves a default alarm behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
