package com.brameto.laguarmadamp3offline;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Compile skeleton.)
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
