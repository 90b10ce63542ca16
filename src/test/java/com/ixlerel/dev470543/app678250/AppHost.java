/*
 * Keeps one Robolectric-created instance per Service class and points bindService for AudioService
 * at that instance's binder. It also runs the main looper and the started-service queue together.
 * Build it before the app binds, because the binding and the media-info provider are installed in
 * the constructor, and call run after each action that may start services.
 */
package com.ixlerel.dev470543.app678250;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, as the system would: binding reaches the
 * one AudioService, each service the app starts gets its intents in order, and Robolectric's
 * media player answers every track with a minute of sound.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    AppHost() {
        // Every data source reports a 60000 ms duration and a 0 ms preparation delay, so the
        // player can prepare any uri without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // onBind(null) is called once here, so every bind gets this same binder whatever the bind
        // intent holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // create() runs only on the first request for a class; later calls return that instance,
        // so its state lasts across intents as a running service's would.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
    }

    /** Delivers what is due on the main thread and the started services' intents, until none is left. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the queue is empty, idling after each intent because handling one can post
        // work or start more services.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            if (service instanceof IntentService) {
                // Invoked on the test thread instead of IntentService's worker, so each intent
                // finishes before the next is taken. getDeclaredMethod requires the concrete class
                // itself to declare onHandleIntent.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Other services get start ids that keep increasing, as the system gives them, so
                // logic built on stopSelf(id) behaves as on a device.
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
