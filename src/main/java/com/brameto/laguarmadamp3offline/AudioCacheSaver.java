package com.brameto.laguarmadamp3offline;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Compile skeleton.)
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
