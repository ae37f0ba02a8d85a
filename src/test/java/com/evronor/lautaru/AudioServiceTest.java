/*
 * Robolectric tests of playback through AudioService and the Radio74881 screen: taps on station
 * rows and control buttons, track ends under each repeat mode, stream errors, and playlists handed
 * over by the playlist manager. Phone.playable is called with a URL and a length in milliseconds
 * for each source a test expects to play, and the main looper's shadow is idled to let playback
 * time pass. Each action is followed by phone.deliver() before the service state, the screen's
 * views, the saved preferences or the foreground notification are checked.
 */
package com.evronor.lautaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String JAZZ = "http://radio.example.com:8000/jazz";
    private static final String CLASSICAL = "http://radio.example.com:8010/classical";
    private static final String NEWS = "https://example.com/streams/news";
    private static final String SHOW = "https://example.com/shows/morning-show.mp3";
    /**
     * One hour in milliseconds, used both as a media length and in the TimeFormat checks.
     */
    private static final int HOUR = 3600000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private Phone phone;
    private AudioService service;

    @Before
    public void setUp() {
        phone = new Phone().connect();
        service = phone.service(AudioService.class);
    }

    /** Opens the screen as the notification does, so that nothing starts playing by itself. */
    private Radio74881 launch() {
        Intent intent = new Intent(app, Radio74881.class).putExtra("fromNotification", true);
        Radio74881 activity = Robolectric.buildActivity(Radio74881.class, intent).setup().get();
        phone.deliver();
        return activity;
    }

    private void tapRow(Radio74881 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The RecyclerView is measured and laid out at 480 by 800 by hand so that its rows have
        // view holders to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        phone.deliver();
    }

    private void click(Radio74881 activity, int id) {
        activity.findViewById(id).performClick();
        phone.deliver();
    }

    private static String text(Radio74881 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Radio74881 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Playlist playlist(String id, String... urls) {
        // Each URL becomes an AUDIO_FILE track whose two texts are "Track " plus the URL; with no
        // URLs the playlist is empty.
        String[] texts = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            texts[i] = "Track " + urls[i];
            types[i] = "AUDIO_FILE";
        }
        return new Playlist.PlaylistBuilder(id, "tracks").addTracks(urls, texts, texts, types).build();
    }

    private void play(int index, Intent extras) {
        // Starts the service with its own play action and the track index, plus any extras passed
        // in.
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        app.startService(intent.putExtras(extras).putExtra("com.evronor.lautaru.extra.TRACK_INDEX", index));
        phone.deliver();
    }

    @Test
    public void tappedStationPlays() {
        // Only CLASSICAL, the station on row 1, is made playable here.
        Phone.playable(CLASSICAL, HOUR);
        Radio74881 activity = launch();
        tapRow(activity, 1);

        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Classical Radio", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        assertTrue(service.getPlaylist().isCurrentIndex(1));
        assertEquals(AudioService.AudioState.Playing, service.getPlaylist().playerState);
        // After 65 s of looper time the text should read 1:05; the pattern leaves a few seconds of
        // slack.
        main.idleFor(Duration.ofSeconds(65));
        assertTrue(text(activity, R.id.time_current).matches("1:0\\d"));

        // The foreground notification reopens the screen with fromNotification set, the way
        // launch() opens it.
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent intent = shadowOf(open).getSavedIntent();
        assertEquals(Radio74881.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void controlsPauseResumeMoveAndStop() {
        Phone.playable(CLASSICAL, HOUR);
        Phone.playable(NEWS, HOUR);
        Radio74881 activity = launch();
        tapRow(activity, 1);
        main.idleFor(Duration.ofSeconds(10));

        // While paused the time text blinks: hidden after 500 ms and shown again after another 500
        // ms.
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));
        main.idleFor(Duration.ofMillis(500));
        assertFalse(shown(activity, R.id.time_current));
        main.idleFor(Duration.ofMillis(500));
        assertTrue(shown(activity, R.id.time_current));

        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(activity, R.id.pause));
        // Ten seconds played before the pause, so the position resumes at 0:10.
        assertEquals("0:10", TimeFormat.format(service.getPosition()));

        // From row 1, next moves to NEWS and prev back to CLASSICAL, playing each time.
        click(activity, R.id.next);
        assertEquals(NEWS, service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        click(activity, R.id.prev);
        assertEquals(CLASSICAL, service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        // Stop clears the title, resets the time to 0:00 and leaves the foreground.
        click(activity, R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(activity, R.id.play));
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndApplied() {
        Phone.playable(SHOW, HOUR);
        Radio74881 activity = launch();
        SharedPreferences preferences = app.getSharedPreferences("com.evronor.lautaru.AudioActivity", 0);
        tapRow(activity, 3);

        // Each tap of the repeat indicator moves the mode on, ONE_TRACK and then ALL_TRACKS,
        // storing it under REPEAT_MODE and applying it to the playlist.
        click(activity, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL, stored under
        // PLAYLIST_MODE.
        click(activity, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistMode());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistMode());

        // The menu items set the modes outright rather than cycling them, and they are stored the
        // same way.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistMode());
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        String first = "https://example.com/first.mp3";
        String second = "https://example.com/second.mp3";
        // Both tracks last 1000 ms, so each second of looper time ends one track.
        Phone.playable(first, 1000);
        Phone.playable(second, 1000);
        Playlist playlist = playlist("two", first, second);
        service.setPlaylist(playlist);

        // With repeat OFF, the end of the first track moves on to the second, and the end of the
        // second stops playback and leaves the foreground.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        play(0, new Intent());
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(second, service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        main.idleFor(Duration.ofSeconds(1));
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());

        // ALL_TRACKS wraps from the last track back to the first.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(1, new Intent());
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(first, service.getCurrentItem().url);

        // ONE_TRACK replays track 0 when it ends instead of moving on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failedStreamStopsAndSaysWhy() {
        // No media info is registered for JAZZ on row 0, and tapping it leaves the service stopped
        // with the "cannot be opened" message.
        Radio74881 activity = launch();
        tapRow(activity, 0);
        assertTrue(service.isStopped());
        assertTrue(shown(activity, R.id.play));
        assertEquals("Unable to play Jazz Radio: it cannot be opened", text(activity, R.id.track_title));

        ShadowMediaPlayer.MediaInfo news = new ShadowMediaPlayer.MediaInfo(HOUR, 0);
        // An IO error scheduled 5000 ms into NEWS stops playback after five seconds with the
        // "cannot be reached" message.
        news.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NEWS), news);
        tapRow(activity, 2);
        main.idleFor(Duration.ofSeconds(5));
        assertTrue(service.isStopped());
        assertEquals("Unable to play News Radio: the station cannot be reached", text(activity, R.id.track_title));
    }

    @Test
    public void playlistManagerHandsOverItsPlaylists() throws Exception {
        String first = "https://example.com/first.mp3";
        String second = "https://example.com/second.mp3";
        Phone.playable(second, HOUR);
        // The playlist is saved to AudioServiceTest.json, and the play extras carry its id and a
        // PendingIntent that loads that file through Radio74881_PlaylistManager.
        new Playlist.PlaylistLoader(playlist("saved", first, second)).save(app, "AudioServiceTest.json");
        Intent extras = new Intent().putExtra("com.evronor.lautaru.extra.PLAYLIST_ID", "saved")
                .putExtra("com.evronor.lautaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Radio74881_PlaylistManager.createLoadIntent(app, "AudioServiceTest.json"), 0));
        // Track 1 of the saved playlist is played; only second is playable.
        play(1, extras);
        assertEquals("saved", service.getPlaylist().id);
        assertEquals(second, service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        final Playlist reordered = playlist("saved", second, first);
        final Playlist other = playlist("other", first);
        final Playlist empty = playlist("saved");
        // The static callbacks are called from another thread; main.idle() then runs any work they
        // left on the main looper.
        Thread worker = new Thread(() -> {
            AudioService.onPlaylistLoaded(reordered);
            AudioService.onPlaylistExpanded(other);
            AudioService.onPlaylistExpanded(empty);
        });
        worker.start();
        worker.join();
        main.idle();
        // The reordered playlist with the same id replaces the current one and keeps the playing
        // track, now at index 0, playing; neither other nor the empty playlist takes its place.
        assertSame(reordered, service.getPlaylist());
        assertEquals(0, reordered.getCurrentIndex());
        assertEquals(AudioService.AudioState.Playing, reordered.playerState);
        assertTrue(service.isPlaying());
    }

    @Test
    public void timeFormat() {
        // 59999 ms drops its fraction to 0:59, one ms under an hour stays in m:ss, and 12 hours
        // plus 184 s gives 12:03:04.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("59:59", TimeFormat.format(HOUR - 1));
        assertEquals("12:03:04", TimeFormat.format(12 * HOUR + 184000));
    }
}
