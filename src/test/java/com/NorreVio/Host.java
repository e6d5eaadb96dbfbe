package com.NorreVio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the part of Android's work that Robolectric only records: each started intent is handed to
 * one real instance of its service, created once, and each bind is connected with that service's
 * own binder. An IntentService's worker is waited for, so its broadcasts are sent when settle()
 * returns.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // LocalBroadcastManager is a static singleton that keeps an earlier test's receivers.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        // The registry of audio caches is static too.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
        bindable(AudioService.class, "com.NorreVio.audio.action.START", "com.NorreVio.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.NorreVio.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and hands every started intent to its service, until nothing is left.
     */
    void settle() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
        throw new AssertionError("services keep starting each other");
    }

    /**
     * Hands one intent to its service, waiting for an IntentService's worker.
     */
    void start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
