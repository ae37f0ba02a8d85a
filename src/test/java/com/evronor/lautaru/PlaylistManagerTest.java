/*
 * Drives the playlist manager service through its LOAD, EXPAND, SAVE and CANCEL jobs, starting
 * each job and letting Phone deliver it, then checks the broadcasts it sends and the status it
 * stores. Every broadcast lands in received through a local receiver registered before each test.
 * send clears that list first, so each check sees only the broadcasts of one job. Playlists are
 * built from the Radio74881 resource arrays and written to the app's private files.
 */
package com.evronor.lautaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Job and broadcast actions take this prefix, while extras use EXTRA, which lacks the
     * Radio74881 part, so the two are not interchangeable.
     */
    private static final String PREFIX = "com.evronor.lautaru.Radio74881.PlaylistManager.";
    private static final String EXTRA = "com.evronor.lautaru.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, which Phone.deliver idles, so
        // broadcasts are already in received when send returns.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadAcceptsOnlyAFreshReadableFile() throws Exception {
        Playlist saved = stations();
        // Writes the playlist to the app's files directory as list.json, where the LOAD job looks
        // for it.
        new Playlist.PlaylistLoader(saved).save(app, "list.json");
        // A null status skips the status check, so only the action is verified here.
        assertBroadcast("PLAYLIST_LOADED", null, send(job("LOAD", "list.json")));
        assertEquals(saved.items, Radio74881_PlaylistManager.getCurrentPlaylist().items);
        assertEquals(PlaylistStatus.FRESH, status());

        Path file = app.getFileStreamPath("list.json").toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file)));
        // Moving the saved time 90,000,000 ms into the past is enough for the next LOAD to report
        // STALE instead of loading.
        Files.write(file, json.put("saved", System.currentTimeMillis() - 90000000L).toString().getBytes());
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, send(job("LOAD", "list.json")));
        // The intent built by createLoadIntent loads the same stale file and reports LOADED,
        // unlike the bare LOAD job above.
        assertBroadcast("PLAYLIST_LOADED", null, send(Radio74881_PlaylistManager.createLoadIntent(app, "list.json")));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, send(job("LOAD", "none.json")));
        // A truncated JSON array gives ERROR_LOADING, which is kept apart from NOT_FOUND for a
        // file that does not exist.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "{\"items\": [".getBytes());
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, send(job("LOAD", "bad.json")));
        // With no filename the job sends ERROR rather than PLAYLIST_NOT_LOADED.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, send(job("LOAD", null)));
    }

    @Test
    public void expandBuildsTheStationsThenSavesThem() throws Exception {
        // A playlist spec with no tracks yet whose current track is 2, so expansion must keep that
        // index once the stations are filled in.
        Playlist.PlaylistBuilder spec = new Playlist.PlaylistBuilder(app);
        spec.name = "Radio74881/radio_playlist_0";
        spec.id = Radio74881.class.getName();
        spec.currentTrack = 2;
        Radio74881_PlaylistManager.setCurrentPlaylist(spec.build());
        // The player holds the unexpanded playlist, so the test can check afterwards that it ends
        // up with the expanded one.
        AudioService player = phone.service(AudioService.class);
        player.setPlaylist(Radio74881_PlaylistManager.getCurrentPlaylist());
        send(job("EXPAND", "list.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio74881_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio74881_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio74881_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio74881_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // With SAVE_AFTER_EXPANDING the job sends two broadcasts, EXPANDED before SAVED. send
        // returns only the last one, so the list is read directly.
        assertEquals(2, received.size());
        assertBroadcast("PLAYLIST_EXPANDED", null, received.get(0));
        assertBroadcast("PLAYLIST_SAVED", null, received.get(1));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Radio74881_PlaylistManager.getCurrentPlaylist();
        // Index 3 is the fourth station. Its URL, title and type are joined so one assert shows
        // all three.
        AudioItem show = expanded.getItem(3);
        assertEquals(4, expanded.size());
        assertEquals("https://example.com/shows/morning-show.mp3 The Morning Show AUDIO_FILE",
                show.url + " " + show.title + " " + show.type);
        assertEquals(2, expanded.getCurrentIndex());
        // The player's playlist is the very object the manager now holds, not a copy.
        assertSame(expanded, player.getPlaylist());

        Radio74881_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, send(job("EXPAND", null)));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // Title, folder, repeat mode, an artist and the current index are all set, so the round
        // trip through saved.json covers each of them.
        Playlist playlist = stations();
        playlist.title = "Stations";
        playlist.audioFolder = "radio";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.items.get(3).artist = "Host";
        playlist.setCurrentIndex(3);
        Radio74881_PlaylistManager.setCurrentPlaylist(playlist);
        assertBroadcast("PLAYLIST_SAVED", null, send(job("SAVE", "saved.json")));
        assertEquals(PlaylistStatus.SAVED, status());

        // Reads the file back through a separate loader, apart from the manager's current
        // playlist.
        Playlist read = load("saved.json");
        assertEquals(playlist.items, read.items);
        assertTrue(read.isSameAs(playlist));
        assertEquals("Stations radio ALL_TRACKS 3",
                read.title + " " + read.audioFolder + " " + read.repeatMode + " " + read.getCurrentIndex());

        Radio74881_PlaylistManager.setCurrentPlaylist(null);
        // Saving with no current playlist sends ERROR with ERROR_SAVING.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, send(job("SAVE", "saved.json")));
    }

    @Test
    public void cancelStopsTheJobsThatWaitForTheWorker() {
        // The service is created directly so the test can pause its worker looper before any job
        // reaches it.
        Radio74881_PlaylistManager manager = phone.service(Radio74881_PlaylistManager.class);
        Looper worker = Phone.workerLooper(manager);
        // With the worker paused, EXPAND and LOAD queue on it without running. onStartCommand is
        // called by hand because Phone.deliver would idle the worker.
        shadowOf(worker).pause();
        Radio74881_PlaylistManager.setCurrentPlaylist(stations());
        manager.onStartCommand(job("EXPAND", null), 0, 1);
        manager.onStartCommand(job("LOAD", "list.json"), 0, 2);
        manager.onStartCommand(job("CANCEL", null), 0, 3);
        // stopSelf has already been called while the worker is still paused, so CANCEL takes
        // effect without waiting behind the queued jobs.
        assertTrue(shadowOf(manager).isStoppedBySelf());

        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        // Each queued job then runs, finds itself cancelled and reports it. The main looper must
        // run for those broadcasts to arrive.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        // Broadcasts arrive in queue order, each naming the job that was cancelled.
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, received.get(0));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, received.get(1));
    }

    /**
     * Builds the station playlist from four resource arrays: files, titles, descriptions and
     * types.
     */
    private Playlist stations() {
        Resources res = app.getResources();
        return new Playlist.PlaylistBuilder(Radio74881.class.getName(), "Radio74881/radio_playlist_0")
                .addTracks(res.getStringArray(R.array.Radio74881_track_files),
                        res.getStringArray(R.array.Radio74881_track_titles),
                        res.getStringArray(R.array.Radio74881_track_descriptions),
                        res.getStringArray(R.array.Radio74881_track_types)).build();
    }

    private PlaylistStatus status() {
        // The status is read with only a context, apart from any service instance, so it outlives
        // the job that set it.
        return Radio74881_PlaylistManager.readStatus(app);
    }

    private Playlist load(String filename) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, filename);
        // A Playlist is made from the loader's data and a context, so the loader must have loaded
        // first.
        return new Playlist(loader, app);
    }

    private Intent job(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Radio74881_PlaylistManager.class);
        // The filename extra is left out when null, which produces the jobs that must fail with
        // ERROR.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    /** Starts the job as the screen does and returns the last broadcast it sent. */
    private Intent send(Intent intent) {
        received.clear();
        app.startService(intent);
        phone.deliver();
        // Returns null when the job sent nothing, which makes assertBroadcast fail with a
        // NullPointerException.
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    private static void assertBroadcast(String action, PlaylistStatus status, Intent broadcast) {
        assertEquals(PREFIX + "broadcast." + action, broadcast.getAction());
        // With a status given, the STATUS extra must hold that enum constant's name.
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }
}
