package com.brameto.laguarmadamp3offline;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Compile skeleton.)
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
