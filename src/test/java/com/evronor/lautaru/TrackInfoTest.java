/*
 * Checks the Track info dialog of Radio74881. Each test saves a playlist file, opens a screen that
 * loads it, picks the context entry in group 6 for one station index, waits for trackInfoTask and
 * reads the dialog's rows. For live streams the expected status comes from /7.html on a loopback
 * server that answers only user agents starting with Mozilla/. For files it comes from tags
 * registered with ShadowMediaMetadataRetriever. The field page is read on the server thread when a
 * request arrives, so a test can set it before or after saving.
 */
package com.evronor.lautaru;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Phone phone = new Phone();
    private HttpServer server;
    /** What the server's /7.html gives a browser; null answers 404. */
    private volatile String page;

    @Before
    public void startServer() throws Exception {
        phone.connect();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // Like a Shoutcast server, it shows the status page to browsers only.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The body is null unless page is set and the agent starts with Mozilla/, so a request
            // with no User-Agent or another one gets 404, the same as when page is null.
            byte[] body = page != null && agent != null && agent.startsWith("Mozilla/") ? page.getBytes(UTF_8) : null;
            // A length of -1 tells HttpExchange that no body follows the 404.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String station(String path) throws Exception {
        InetSocketAddress address = server.getAddress();
        return new URI("http", null, address.getAddress().getHostAddress(), address.getPort(), path, null, null).toString();
    }

    /** Saves the stations as the playlist manager keeps them; the screen, online, loads that file. */
    private void save(String[] urls, String[] titles, String type) throws Exception {
        String[] descriptions = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            // The description row in every dialog is expected to read "About " plus the station
            // title.
            descriptions[i] = "About " + titles[i];
            types[i] = type;
            Phone.playable(urls[i], -1);
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio74881.class.getName(), "Radio74881/radio_playlist_0");
        new Playlist.PlaylistLoader(builder.addTracks(urls, titles, descriptions, types).build())
                .save(RuntimeEnvironment.getApplication(), "Radio74881_playlist.json");
    }

    /**
     * Opens a screen on the saved playlist. Robolectric prepares a dialog only when it creates it,
     * so each look at a dialog takes a new screen.
     */
    private ActivityController<Radio74881> open() {
        // setup() takes the activity through create, start and resume before phone.deliver() is
        // called.
        ActivityController<Radio74881> controller = Robolectric.buildActivity(Radio74881.class).setup();
        phone.deliver();
        return controller;
    }

    /** Long-presses the station, picks Track info and waits for the info dialog. */
    private static Dialog trackInfo(Radio74881 activity, int index) throws Exception {
        // The item id carries the station index, and group 6 selects Track info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog must be showing while the task runs.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waits at most 10 seconds for the background lookup; a timeout or a failure in the task
        // fails the test.
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        // Runs the main-thread work queued once the task finishes, which is where the info dialog
        // appears.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's removeDialog forgets the progress dialog without dismissing it.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info != progress && info.isShowing());
        return info;
    }

    /** The row's text, or null when the row is hidden. */
    private static String row(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // This assumes the id exists in the dialog's layout; a missing view would throw here
        // instead of returning null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamShowsItsShoutcastStatusAndKeepsItOnRotation() throws Exception {
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>5,1,9,100,3,128,Simon, Garfunkel - Song, live</body></html>";
        save(new String[] {station("/jazz")}, new String[] {"Jazz"}, "LIVE_STREAM");
        ActivityController<Radio74881> controller = open();
        Dialog dialog = trackInfo(controller.get(), 0);

        String n = System.lineSeparator();
        // The title row shows the station title, a blank line, then the song from the status page.
        String title = "Jazz" + n + n + "Simon, Garfunkel - Song, live";
        String status = String.join(n, "The stream is online", "Listeners: 5 (3 unique)", "Peak listeners: 9",
                "Maximum listeners: 100", "Bitrate: 128 kbps");
        assertEquals(title, row(dialog, R.id.title_text));
        assertEquals(status, row(dialog, R.id.shoutcast_text));
        assertEquals("About Jazz", row(dialog, R.id.description_text));
        // Streams hide the tag rows such as artist.
        assertNull(row(dialog, R.id.artist_text));

        // Robolectric keeps no managed dialogs to restore; the screen keeps what they show.
        Radio74881 restored = controller.recreate().get();
        assertTrue(restored.showingTrackInfo);
        assertEquals(title, restored.trackInfoTitle);
        assertEquals(status, restored.trackInfoShoutcast);
    }

    @Test
    public void pagesThatAreNotAShoutcastStatusHideTheStatusRow() throws Exception {
        save(new String[] {station("/news"), station("/talk")}, new String[] {"News", "Talk"}, "LIVE_STREAM");
        // A page that is served but not in the status form must still hide the status row.
        page = "<html><body><h1>Radio, news, weather, sport, music, talk and more</h1></body></html>";
        Dialog dialog = trackInfo(open().get(), 0);
        assertEquals("News", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        assertEquals("About News", row(dialog, R.id.description_text));

        // With page null the server answers 404, and the dialog still shows the station title.
        page = null;
        dialog = trackInfo(open().get(), 1);
        assertEquals("Talk", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.shoutcast_text));
    }

    @Test
    public void fileShowsTheMetadataItHolds() throws Exception {
        String tagged = "https://example.com/shows/morning.mp3";
        // The shadow gives these tags only to a retriever whose data source matches this URL and
        // its empty header map, so the second file gets none.
        DataSource source = DataSource.toDataSource(tagged, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        save(new String[] {tagged, "https://example.com/shows/evening.mp3"}, new String[] {"Morning Show", "Evening Show"},
                "AUDIO_FILE");

        Dialog dialog = trackInfo(open().get(), 0);
        // For a file, the title tag replaces the station's own title.
        assertEquals("Morning Tune", row(dialog, R.id.title_text));
        assertEquals("The Band", row(dialog, R.id.artist_text));
        assertEquals("Sunrise", row(dialog, R.id.album_text));
        assertEquals("1999", row(dialog, R.id.year_text));
        // Files never get a stream status row.
        assertNull(row(dialog, R.id.shoutcast_text));
        assertEquals("About Morning Show", row(dialog, R.id.description_text));

        // A file without tags keeps the station's own title.
        dialog = trackInfo(open().get(), 1);
        assertEquals("Evening Show", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.artist_text));
        assertNull(row(dialog, R.id.year_text));
    }
}
