package com.brameto.laguarmadamp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into a map, registers it with
 * AudioCacheService.setCacheMap under that name, and answers with a local broadcast: LOADED,
 * FILE_NOT_FOUND, CANCELLED (the service was destroyed meanwhile) or ERROR. Each answer carries
 * FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.brameto.laguarmadamp3offline.AudioCacheLoader.broadcast.";
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = AudioCacheMap.read(in);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.setCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.brameto.laguarmadamp3offline.extra.FILENAME", filename);
        answer.putExtra("com.brameto.laguarmadamp3offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brameto.laguarmadamp3offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
