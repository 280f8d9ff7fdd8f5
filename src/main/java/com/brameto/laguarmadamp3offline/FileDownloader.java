package com.brameto.laguarmadamp3offline;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Compile skeleton.)
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
