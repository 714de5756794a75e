/*
 * Gives each test one simulated device. The constructor clears the broadcast state of an earlier
 * test and makes every track report a one-second duration. It also creates the cache and audio
 * services and registers their binders, so bindService reaches them. run() then drains
 * Robolectric's list of started-service intents, idling the main looper each round. It feeds
 * intent services through onHandleIntent and the two kept services through onStartCommand. Tests
 * build a host before their activity so bindings are ready, then call run() after any step that
 * starts services.
 */
package com.galrotia.lagupramukalengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of Android for the tests: binds the app's services, runs the services the app
 * starts and delivers the broadcasts, as a device would.
 */
final class AppHost {
    /**
     * Binding and started-service records for the whole test are kept on this application's
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled once by the constructor, keyed by class, so run() hands later start intents to the
     * same instances the tests inspect.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    final AudioService audioService;
    final AudioCacheService cacheService;

    AppHost() {
        // Comes before the services are created, so anything they register with
        // LocalBroadcastManager lands in a fresh instance.
        newProcess();
        // Every track is playable for a second, whatever its data source.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        cacheService = create(AudioCacheService.class);
        // This binding matches only an intent that names the cache service's class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        // Any other bind request reaches the player.
        audioService = create(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** A new process: the broadcast manager of an earlier test is gone with its receivers. */
    static void newProcess() {
        try {
            // Nulling the static singleton makes the next getInstance build a new manager. If the
            // field is not found, the test fails with an AssertionError.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private <S extends Service> S create(Class<S> serviceClass) {
        // create() runs onCreate, so each service is ready before it is bound or started.
        S service = Robolectric.buildService(serviceClass).create().get();
        services.put(serviceClass, service);
        return service;
    }

    /** Runs every service the app has started and delivers what they broadcast, until all is done. */
    void run() {
        // The 50-round cap stops services that keep starting each other from looping forever.
        // Normally run() returns sooner, once no started intent remains.
        for (int round = 0; round < 50; round++) {
            // Idling first runs posted work and broadcasts, which may start more services before
            // the list is checked.
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                // Relies on each started intent naming an explicit component, since getComponent()
                // supplies the class.
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    // A new intent service is built for each intent and is not kept in the
                    // services map.
                    IntentService service = (IntentService)Robolectric.buildIntentService(
                        serviceClass.asSubclass(IntentService.class), intent).create().get();
                    handle(service, intent);
                } else if (services.containsKey(serviceClass) && (intent.getAction() != null)) {
                    // (Robolectric lists a bind request with the started services: it has no action.)
                    services.get(serviceClass).onStartCommand(intent, 0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void handle(IntentService service, Intent intent) {
        try {
            java.lang.reflect.Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // onHandleIntent is protected, so it is called by reflection on the test thread. Its
            // work is finished before run() moves to the next round.
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
