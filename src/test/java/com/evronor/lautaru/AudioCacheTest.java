/*
 * Robolectric tests of the audio cache: AudioCacheService, FileDownloader, AudioCacheMap and
 * NetworkChecker, driven through intents and direct calls against a local HTTP server. setUp
 * starts that server, whose handler records each request's Accept header and answers with 40000
 * bytes and a content type and status chosen by the path, and registers a local receiver that
 * appends every cache and download broadcast to one list. Each test then asks for downloads,
 * deletions, saves or loads, calls phone.deliver(), and checks cache states, files on disk, the
 * collected broadcasts and foreground notifications.
 */
package com.evronor.lautaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes that, joined with short names, build the extra keys and the cache service's action
     * and broadcast names used throughout.
     */
    private static final String EXTRA = "com.evronor.lautaru.extra.";
    private static final String CACHE = "com.evronor.lautaru.AudioCache.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    private final List<Intent> broadcasts = new ArrayList<>();
    /** The Accept header of each path asked for */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    /**
     * slowStarted opens once the /slow handler has sent its first 100 bytes; slowGoOn holds back
     * the remaining bytes until a test or tearDown counts it down, waiting at most ten seconds.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowGoOn = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work then runs on the thread that starts it, so background tasks finish inside
        // the call that launches them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port on the loopback address; url() reads the real
        // port back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps other requests served while a /slow request blocks on slowGoOn.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String.valueOf turns a missing Accept header into the text "null", because
            // ConcurrentHashMap rejects null values.
            requests.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            // Every response carries 40000 zero bytes, the number the tests compare file lengths
            // and progress counts against.
            byte[] body = new byte[40000];
            // Paths ending in .html get an HTML type written in mixed case, everything else
            // audio/mpeg; failedDownloadsLeaveNoFile expects the error message to name text/html.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "Text/HTML; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing get status 404 but still the full body length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For /slow the handler sends 100 bytes, opens slowStarted and then waits, so a
                // cancel can arrive while the download is under way.
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 100);
                    out.flush();
                    slowStarted.countDown();
                    slowGoOn.await(10, TimeUnit.SECONDS);
                    out.write(body, 100, body.length - 100);
                } else {
                    out.write(body);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter("com.evronor.lautaru.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // Every category an intent carries must be in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it still reach the list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases a /slow handler that is still waiting, so its thread ends instead of sitting
        // out the ten seconds.
        slowGoOn.countDown();
        server.stop(0);
    }

    private String url(String name) {
        // Builds a URL on the server's actual loopback host and the port chosen in setUp.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    /** The last broadcast of the action */
    private Intent last(String action) {
        // Scans the whole list so that later matches replace earlier ones; the result is null when
        // no broadcast had the action.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    private AudioCacheService cacheService() {
        return phone.service(AudioCacheService.class);
    }

    private static AudioCacheMap mapOf(String uri, String fileName) {
        // A one-entry map, flagged and DOWNLOADED, as written into cache files by the tests; the
        // first argument caps the number of entries, as
        // sizeLimitDropsTheLeastRecentlyUsedItemAndItsFile shows with 2, and the second is where
        // that test passes its deletion callback.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName(uri, fileName);
        map.setFlag(uri, true);
        map.setState(uri, CacheItem.CacheState.DOWNLOADED);
        return map;
    }

    /** The notification that a foreground service showed under the id */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void screenOpensItsCacheAndMergesTheRadioCache() throws Exception {
        // The screen's own cache file and a separate Radio74881_cache.dat are both written before
        // the screen opens.
        AudioCacheSaver.write(app, "audio_cache.dat", mapOf("http://example.org/own.mp3", "own.mp3"));
        AudioCacheSaver.write(app, "Radio74881_cache.dat", mapOf("http://example.org/radio.mp3", "radio.mp3"));
        phone.connect();
        Robolectric.buildActivity(Radio74881.class).setup();
        phone.deliver();

        AudioCacheService service = cacheService();
        // The service ends on audio_cache.dat holding the entries of both files, has deleted the
        // radio file, and marks it as gone under notfound_Radio74881_cache.dat.
        assertEquals("audio_cache.dat", service.currentFileName);
        assertTrue(service.isCached("http://example.org/own.mp3"));
        assertTrue(service.isCached("http://example.org/radio.mp3"));
        assertFalse(app.getFileStreamPath("Radio74881_cache.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio74881_cache.dat", false));
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCache() {
        String uri = url("a.mp3");
        // A broadcast PendingIntent with action test.PLAY goes in as AUTOPLAY_INTENT; finding
        // test.PLAY first among the app's broadcasts shows it was sent after the download.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        phone.deliver();

        AudioCacheService service = cacheService();
        File file = new File(service.getFilePath(uri));
        assertEquals(40000, file.length());
        assertEquals(file.getParent(), service.getCacheDirectory());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertEquals("audio/*", requests.get("/a.mp3"));
        Intent progress = last("com.evronor.lautaru.FileDownloader.broadcast.PROGRESS");
        // Progress is counted in bytes, so the last report shows the whole 40000-byte body as both
        // done and total.
        assertEquals(40000L, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(40000L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(file.getPath(), last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // isForegroundStopped shows the service left the foreground once the download was over.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file is found in the cache, and the service stays out of the foreground
        assertTrue(service.queueDownload(uri));
        phone.deliver();
        assertEquals(uri, last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningAndTheQueuedDownloadsAskedBeforeIt() throws Exception {
        AudioCacheService service = cacheService();
        String slow = url("slow.mp3");
        String queued = url("b.mp3");
        // Both downloads are started directly; their FileDownloader start intents are then taken
        // from the started-service queue and fed to a downloader by hand with start ids 1 and 2.
        service.startDownload(slow, false, false, null);
        service.startDownload(queued, false, false, null);
        FileDownloader downloader = phone.service(FileDownloader.class);
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(first, 0, 1);
        downloader.onStartCommand(second, 0, 2);
        // Waits until /slow has sent its first bytes, so the first download is running when the
        // cancels arrive.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Each cancel carries a TIMESTAMP one past the second start's, which covers both downloads
        // asked for before it, and names the current cache file.
        for (String uri : new String[] {slow, queued}) {
            downloader.onStartCommand(new Intent("com.evronor.lautaru.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TIMESTAMP", second.getLongExtra(EXTRA + "TIMESTAMP", 0) + 1)
                    .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", service.currentFileName), 0, 3);
        }
        // /slow may send the rest only once both cancels are queued behind the running download.
        slowGoOn.countDown();
        // The IntentService's looper field is private, so reflection reaches mServiceLooper to run
        // the queued intents; idling the main looper then runs whatever they posted back.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(downloader)).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(queued).state);
        // No request for /b.mp3 shows the queued download was dropped before it ever connected.
        assertFalse(requests.containsKey("/b.mp3"));

        // A download asked for after the cancel goes ahead
        Thread.sleep(2);
        // The 2 ms sleep before this call lets the clock pass the cancel's TIMESTAMP, so this
        // request is newer than the cancel and is not covered by it.
        service.queueDownload(queued);
        phone.deliver();
        assertTrue(service.isCached(queued));
    }

    @Test
    public void deleteIntentDeletesTheCachedFile() {
        AudioCacheService service = cacheService();
        String uri = url("d.mp3");
        service.queueDownload(uri);
        phone.deliver();
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // The DELETE intent removes the file while the item stays tracked, now READY, and isCached
        // turns false.
        app.startService(new Intent(CACHE + "action.DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        phone.deliver();
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertEquals(file.getPath(), last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A deletion that ends after the service is destroyed still deletes the file
        String second = url("e.mp3");
        service.queueDownload(second);
        phone.deliver();
        File secondFile = new File(service.getFilePath(second));
        // deleteCacheItem returns true on starting the deletion; the service is destroyed before
        // the main looper runs, and the file must still be gone afterwards.
        assertTrue(service.deleteCacheItem(second));
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(secondFile.exists());
    }

    @Test
    public void saveCacheIntentWritesTheLiveCache() throws Exception {
        AudioCacheService service = cacheService();
        service.switchToCache("audio_cache.dat", false);
        phone.deliver();
        // QUEUED is set only in memory, so reading it back from the file after SAVE_CACHE proves
        // the live map was written.
        service.setItemStatus("http://example.org/s.mp3", CacheItem.CacheState.QUEUED);

        app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
        phone.deliver();
        assertEquals("audio_cache.dat", last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertEquals(CacheItem.CacheState.QUEUED, saved.getState("http://example.org/s.mp3"));
        // Saving also shows a notification under audio_cache_saver_notification.
        assertNotNull(notification(R.id.audio_cache_saver_notification));
    }

    @Test
    public void loadCacheIntentReadsTheCacheFile() throws Exception {
        AudioCacheService service = cacheService();
        service.switchToCache("audio_cache.dat", false);
        phone.deliver();
        // The file is written after the switch, so the service can learn of l.mp3 only by reading
        // it again on LOAD_CACHE.
        AudioCacheSaver.write(app, "audio_cache.dat", mapOf("http://example.org/l.mp3", "l.mp3"));

        app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class));
        phone.deliver();
        assertEquals("audio_cache.dat", last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://example.org/l.mp3"));
        assertEquals("l.mp3", service.getFileName("http://example.org/l.mp3"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedByTheUpdater() throws Exception {
        AudioCacheService service = cacheService();
        service.switchToCache("audio_cache.dat", false);
        phone.deliver();
        // first keeps the map object of audio_cache.dat so that it can still be checked after the
        // switch.
        AudioCacheMap first = service.cacheMap;
        String uri = url("u.mp3");
        String missing = url("missing.mp3");
        service.queueDownload(uri);
        service.queueDownload(missing);
        // Switching before deliver() means both downloads end while other.dat is the live cache.
        service.switchToCache("other.dat", false);
        phone.deliver();

        // The finished download is absent from the new cache but recorded as DOWNLOADED in the old
        // map and in its file, with the updater's notification shown.
        assertFalse(service.isTracked(uri));
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(uri));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(uri));
        assertEquals(uri, last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertNotNull(notification(R.id.audio_cache_updater_notification));
        // The failed download is no longer pending, and the service leaves the foreground
        assertFalse(service.isPending(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void sizeLimitDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback records the key, path and success flag of every eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        map.setFileName("a", "a.mp3");
        map.setFileName("b", "b.mp3");
        // Only b.mp3 gets a real file, created in the map's directory.
        File b = new File(map.getDirectory(), "b.mp3");
        b.getParentFile().mkdirs();
        assertTrue(b.createNewFile());
        // With b.mp3 already on disk, the name for another b.mp3 gets -1 before the extension.
        assertEquals("b-1.mp3", map.createFileName("http://example.org/b.mp3"));
        // Reading a's state makes it the more recently used entry, so adding c to the two-entry
        // map evicts b, deletes its file and reports the deletion as successful.
        map.getState("a");
        map.setState("c", CacheItem.CacheState.QUEUED);

        assertTrue(map.isTracked("a"));
        assertTrue(map.isTracked("c"));
        assertFalse(map.isTracked("b"));
        assertFalse(b.exists());
        assertEquals(List.of("b " + b.getPath() + " true"), deleted);
    }

    @Test
    public void failedDownloadsLeaveNoFile() {
        AudioCacheService service = cacheService();
        String page = url("page.html");
        String missing = url("missing.mp3");
        // The .html path fails on its content type and the /missing path on its 404; both end in
        // ERROR with a matching message and leave no file.
        service.queueDownload(page);
        phone.deliver();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertTrue(last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        service.queueDownload(missing);
        phone.deliver();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
        assertTrue(last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(service.isCached(page) || service.isCached(missing));
        assertFalse(new File(service.getFilePath(page)).exists() || new File(service.getFilePath(missing)).exists());
    }

    @Test
    public void networkCheckerFollowsTheConnection() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On Wi-Fi both checks pass; on a mobile network it is available but downloads are not
        // allowed; with no active network both fail.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkChecker.isAvailable() && NetworkChecker.isDownloadAllowed());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkChecker.isAvailable());
        assertFalse(NetworkChecker.isDownloadAllowed());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isAvailable() || NetworkChecker.isDownloadAllowed());

        // Without a connection nothing is downloaded, and the service stays out of the foreground
        AudioCacheService service = cacheService();
        // queueDownload returns false, no service is started and no foreground notification is
        // shown.
        assertFalse(service.queueDownload(url("n.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
