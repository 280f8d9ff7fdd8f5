package com.brameto.laguarmadamp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the one the cache service serves.
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, or else the file itself; a missing file starts empty) and saves the file. It
 * answers with a local broadcast SAVED, CANCELLED (the service was destroyed first) or ERROR that
 * echoes the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.brameto.laguarmadamp3offline.AudioCacheUpdater.broadcast.";
    private final int notificationId = NotificationIds.next();
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(notificationId, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.brameto.laguarmadamp3offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.KEY");
        String path = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    map.write(out);
                }
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
