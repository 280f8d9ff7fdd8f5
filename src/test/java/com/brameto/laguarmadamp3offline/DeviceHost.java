package com.brameto.laguarmadamp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the device's part for the start program and the tests: the services that the screen
 * binds exist and are bound, each started service gets its intent, and the media player gets
 * media info for its data sources.
 */
final class DeviceHost {
    /** Services that run as one instance, bound and started alike. */
    final Map<Class<?>, Service> running = new HashMap<>();
    /** Robolectric lists a bound service's intent among the started ones. */
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    DeviceHost(int trackMillis) {
        newProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        bind(AudioService.class, "com.brameto.laguarmadamp3offline.audio.action.START");
        bind(AudioCacheService.class, null);
    }

    /**
     * Statics outlive a test in Robolectric's sandbox; a new process has neither the local
     * receivers, the cache registry nor the playlist of another test.
     */
    private static void newProcess() {
        try {
            for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("cacheMaps"),
                    Audio613067_PlaylistManager.class.getDeclaredField("currentPlaylist")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the service for the intent that the screen binds it with. */
    private void bind(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.buildService(type).create().get();
        running.put(type, service);
        Intent intent = new Intent(action, null, app, type);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        return (T) running.get(type);
    }

    /**
     * Hands every started service its intent, and the intents that those start in turn, until none
     * is left; waits for each IntentService to finish its work and runs the main looper after it.
     *
     * @return How many intents were delivered.
     */
    int deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        int delivered = 0;
        idleMain();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            if (isBindIntent(intent)) {
                continue;
            }
            delivered++;
            deliver(intent);
            idleMain();
        }
        return delivered;
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delivers one intent to its service, as the system would.
     */
    Service deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = running.get(type);
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
                return service;
            }
            service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get();
            long end = System.currentTimeMillis() + 20000;
            while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                idleMain();
            }
            return service;
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the media player report its playback as complete. */
    static void completePlayback(MediaPlayer player) {
        shadowOf(player).invokeCompletionListener();
    }
}
