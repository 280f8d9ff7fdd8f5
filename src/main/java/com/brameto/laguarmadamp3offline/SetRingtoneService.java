package com.brameto.laguarmadamp3offline;

import android.app.IntentService;
import android.content.Intent;

/**
 * Saves a track and sets it as ringtone, notification or alarm sound. (Compile skeleton.)
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
