package com.brameto.laguarmadamp3offline;

import android.content.res.AssetFileDescriptor;

/**
 * Reads a bundled track's tags. (Compile skeleton.)
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final InfoListener listener;

    public AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
