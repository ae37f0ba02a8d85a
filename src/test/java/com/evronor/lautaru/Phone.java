/*
 * Plays the device's part for Robolectric tests of the app's screen and services. A new Phone
 * clears static state first. connect registers binders for the app's bindService calls, and
 * deliver drains the queued start intents, running each one on a single shared instance per
 * service class. Tests call connect before the screen binds, and deliver after every action that
 * may start a service. Every media URL must go through playable before the player is handed it.
 */
package com.evronor.lautaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the phone's part under Robolectric, where startService and bindService only record their
 * intents: it creates the services that the app starts or binds, hands their binders to
 * bindService, delivers the queued start intents, and tells the MediaPlayer which media it can
 * play.
 */
final class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One running instance per service class, keyed by class name so the component names carried
     * by intents find it. bind and deliver share these instances, so the app talks to the same
     * object the test inspects.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts start ids across all services for the Phone's whole life, so each delivery gets the
     * next one, starting at 1.
     */
    private int startId;

    /**
     * A new phone is a new process: the static state that Robolectric keeps from one test to the
     * next starts empty, so nothing of an earlier test's screen or services reaches this one.
     */
    Phone() {
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioService.class, "running");
        clear(AudioCacheService.class, "cacheMaps");
        Radio74881_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Nulls a static field by reflection, passing null as the receiver, so it works only on static
     * fields. A renamed or missing field fails the test at once with an IllegalStateException
     * rather than leaving old state in place.
     */
    private static void clear(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The service that runs for the class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate before the service is stored and handed out, so an
            // IntentService already has its worker looper when a caller gets it.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Hands the binders of AudioService and AudioCacheService to the app's bindService calls. */
    Phone connect() {
        // The binder is registered per intent, so each action the app binds with needs its own
        // entry. All three resolve through service(), so the bound AudioService is the same object
        // that deliver later starts.
        bind(new Intent("com.evronor.lautaru.audio.action.START", null, app, AudioService.class));
        bind(new Intent("com.evronor.lautaru.audio.action.PLAY", null, app, AudioService.class));
        bind(new Intent("com.evronor.lautaru.AudioCache.action.START", null, app, AudioCacheService.class));
        return this;
    }

    private void bind(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // Robolectric's application shadow then answers a bindService with this intent by
            // connecting it to this component and binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers every queued start intent to its service, one at a time and in order, until none is
     * left; an IntentService's worker is waited for, and the main looper runs after each.
     */
    Phone deliver() {
        // Running the main looper first lets posted work, such as a screen's setup or a broadcast,
        // issue its startService calls before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is reread on every pass, so services started while an earlier intent is
        // handled are delivered too, in the order they were queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            Service service;
            try {
                service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Flags are 0, as for a first start that is not a redelivery.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // Having handled its last intent, an IntentService stops itself and is destroyed
                shadowOf(workerLooper((IntentService) service)).idle();
                service.onDestroy();
                // Dropping the instance means the next start intent for this class creates a fresh
                // service, as a real restart would.
                services.remove(component.getClassName());
            }
            // Idling the main looper after each intent delivers the local broadcasts and posts
            // from that service before the next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    /**
     * Reads IntentService's private mServiceLooper field, which is set in onCreate, so the service
     * must already have been created, as service() does.
     */
    static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells the MediaPlayer that it can play the URL, as a device's decoder would. */
    static void playable(String url, int durationMillis) {
        // Without an entry for its data source the shadow MediaPlayer does not accept the URL. The
        // 0 is the preparation delay, so preparing completes without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }
}
