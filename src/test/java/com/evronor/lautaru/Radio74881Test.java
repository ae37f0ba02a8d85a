/*
 * Runs the Radio74881 screen end to end under Robolectric, with Phone creating and running the
 * audio, cache and playlist services the screen starts or binds. Each test launches the screen and
 * lets Phone deliver the queued start intents. It then checks the toolbar, station list, menus,
 * dialogs, shared intents, saved preferences or service state. A launch, every menu action that
 * starts a service and every recreate are each followed by phone.deliver, since only then do the
 * services run and their broadcasts reach the screen.
 */
package com.evronor.lautaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio74881Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    /**
     * The station URLs from the resource array, in list order, so index n is both the nth row and
     * the nth track.
     */
    private String[] stations;

    @Before
    public void knowTheStations() {
        stations = app.getResources().getStringArray(R.array.Radio74881_track_files);
        for (String url : stations) {
            // Every station is made playable before any launch, since the player may be handed any
            // of them.
            Phone.playable(url, 3600000);
        }
        // Binders must be registered before the screen's bindService calls, so connect runs here
        // rather than after launch.
        phone.connect();
    }

    private ActivityController<Radio74881> launch(Intent intent) {
        // setup takes the screen through create, start and resume, and deliver then runs what it
        // started.
        ActivityController<Radio74881> controller = Robolectric.buildActivity(Radio74881.class, intent).setup();
        phone.deliver();
        return controller;
    }

    private static Menu menu(Radio74881 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static TextView text(Radio74881 activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void freshStartShowsTheStationsAndPlaysTheFirst() {
        Radio74881 activity = launch(null).get();

        assertEquals("Radio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof ViewGroup);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(stations.length, list.getAdapter().getItemCount());
        // With no extras the service plays the first station.
        assertEquals(stations[0], phone.service(AudioService.class).getCurrentItem().url);
        assertEquals("Jazz Radio", text(activity, R.id.track_title).getText().toString());
    }

    @Test
    public void notificationLaunchDoesNotPlayButAutoPlayTrackDoesAndARelaunchKeepsItPlaying() {
        Intent fromNotification = new Intent(app, Radio74881.class).putExtra("fromNotification", true);
        // A launch from the notification must not start playback, so the service is stopped once
        // the screen is gone.
        launch(fromNotification).pause().stop().destroy();
        assertTrue(phone.service(AudioService.class).isStopped());

        // AutoPlayTrack picks the station by index, here stations[2].
        ActivityController<Radio74881> autoPlay = launch(new Intent(app, Radio74881.class).putExtra("AutoPlayTrack", 2));
        assertEquals(stations[2], phone.service(AudioService.class).getCurrentItem().url);
        // Stopped, the station stays stopped when the screen turns
        menu(autoPlay.get()).performIdentifierAction(R.id.stop, 0);
        phone.deliver();
        autoPlay.recreate();
        phone.deliver();
        assertTrue(phone.service(AudioService.class).isStopped());
        autoPlay.pause().stop().destroy();

        // A second AutoPlayTrack launch makes stations[2] current again for the offline launch
        // below.
        launch(new Intent(app, Radio74881.class).putExtra("AutoPlayTrack", 2)).pause().stop().destroy();

        // Offline, the list is built before the service connects
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(null);
        assertEquals(stations[2], phone.service(AudioService.class).getCurrentItem().url);
    }

    @Test
    public void offlineStartBuildsTheListFromTheArraysAndHidesRefresh() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Radio74881 activity = launch(null).get();

        assertEquals(stations.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Offline, the refresh item is missing from the menu altogether.
        assertNull(menu(activity).findItem(R.id.refresh));
    }

    @Test
    @Config(qualifiers = "w411dp-h360dp")
    public void optionsMenuSharesGoesToThePlayingStationAndStops() {
        Radio74881 activity = launch(new Intent(app, Radio74881.class).putExtra("AutoPlayTrack", 3)).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolled to the top, row 3 has no view holder until goto_current_track scrolls to the
        // playing station.
        assertNull(list.findViewHolderForAdapterPosition(3));
        menu(activity).performIdentifierAction(R.id.goto_current_track, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(list.findViewHolderForAdapterPosition(3));
        // While a track plays, going to it shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        assertNotNull(menu(activity).findItem(R.id.refresh));

        menu(activity).performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", then the title, then the URL.
        assertEquals("Listening to The Morning Show " + stations[3],
                share.getStringExtra(Intent.EXTRA_TEXT));

        menu(activity).performIdentifierAction(R.id.stop, 0);
        phone.deliver();
        assertTrue(phone.service(AudioService.class).isStopped());

        // Once playback is stopped, going to the current track only shows a toast.
        menu(activity).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsItsProgressUntilThePlaylistIsExpandedAgain() {
        Radio74881 activity = launch(null).get();
        MenuItem refresh = menu(activity).findItem(R.id.refresh);

        menu(activity).performIdentifierAction(R.id.refresh, 0);
        // Refresh shows its action view at once. The view collapses only after the EXPAND job has
        // run and sent its broadcast.
        assertTrue(refresh.isActionViewExpanded());
        phone.deliver();
        assertFalse(refresh.isActionViewExpanded());
        // The refresh saves after expanding, so the stored status ends at SAVED.
        assertEquals(PlaylistStatus.SAVED, Radio74881_PlaylistManager.readStatus(activity));
        assertEquals(stations.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void contextMenuSharesAStation() {
        Radio74881 activity = launch(null).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A long click on row 1 opens a dialog whose second entry is Share.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Share", items.getAdapter().getItem(1).toString());
        shadowOf(items).performItemClick(1);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The share text names the long-pressed station, not the one playing.
        assertEquals("Listening to Classical Radio " + stations[1], intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheStatusAndTheRefreshStateAndPauseKeepsThePlayer() {
        ActivityController<Radio74881> controller = launch(null);
        // An app-wide error broadcast, using a different prefix from the playlist manager's, puts
        // its message in the title.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.evronor.lautaru.broadcast.ERROR")
                .putExtra("com.evronor.lautaru.extra.ERROR_MESSAGE", "The station is gone"));
        phone.deliver();

        // Going offline before the rotation would hide refresh on a fresh start, so finding it
        // after recreate shows that its state was kept.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        controller.recreate();
        phone.deliver();
        Radio74881 activity = controller.get();
        // The error message survives the rotation in place of the track title.
        assertEquals("The station is gone", text(activity, R.id.track_title).getText().toString());
        assertNotNull(menu(activity).findItem(R.id.refresh));

        // Pausing writes the current track and player state to the screen's preferences, here
        // track 0 and Playing.
        controller.pause();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("currentTrack", -1));
        assertEquals(AudioService.AudioState.Playing.name(), prefs.getString("playerState", null));
    }

    @Test
    public void cacheSyncClearsTheFlagOfAMissingFileAndMarksTheStreamPlaying() {
        // AsyncTasks run inline on the calling thread, so the cache sync finishes before the
        // asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // stations[3] is marked cached in a file that does not exist, so the sync must clear its
        // flag.
        cache.setFileName(stations[3], "gone.mp3");
        cache.setFlag(stations[3], true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ActivityController<Radio74881> controller = launch(null);

        // Stopping and restarting the screen triggers the cache sync that the test checks.
        controller.pause().stop().restart().resume();
        phone.deliver();
        AudioCacheService service = phone.service(AudioCacheService.class);
        assertFalse(service.isCached(stations[3]));
        // The playing first station is marked STREAMING.
        assertEquals(CacheItem.CacheState.STREAMING, service.getCacheItem(stations[0]).state);
    }

    @Test
    public void marqueeTitleKeepsFocus() {
        Radio74881 activity = launch(null).get();
        View other = activity.findViewById(R.id.seekbar);
        other.setFocusableInTouchMode(true);
        // Focus is moved to the seek bar first. The title must still end up focused, since a
        // marquee scrolls only while its view is focused or selected.
        other.requestFocus();

        TextView title = text(activity, R.id.track_title);
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
        assertTrue(title.isFocused());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimLayoutsPaintTheirDrawableOverTheInsetsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000ff").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(app, attrs), new ScrimInsetsLinearLayout(app, attrs),
                new ScrimInsetsRelativeLayout(app, attrs)};
        for (ViewGroup layout : layouts) {
            layout.layout(0, 0, 100, 100);
            Bitmap before = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(before));
            // Without insets nothing is drawn, so a top pixel stays transparent.
            assertEquals(0, before.getPixel(50, 5));

            // The insets are 10 left, 20 top, 0 right and 30 bottom. So (50,5) falls in the top
            // band, (50,90) in the bottom band below 70 and (5,50) in the left band. The centre
            // and (95,50) stay clear because the right inset is 0.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 0, 30)).build());
            Bitmap after = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(after));
            assertEquals(0xff0000ff, after.getPixel(50, 5));
            assertEquals(0xff0000ff, after.getPixel(50, 90));
            assertEquals(0xff0000ff, after.getPixel(5, 50));
            assertEquals(0, after.getPixel(50, 50));
            assertEquals(0, after.getPixel(95, 50));
        }
    }
}
