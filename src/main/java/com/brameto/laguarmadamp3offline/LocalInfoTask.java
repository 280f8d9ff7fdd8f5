package com.brameto.laguarmadamp3offline;

/**
 * Reads a stored track's tags. (Compile skeleton.)
 */
public class LocalInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final InfoListener listener;

    public LocalInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... paths) {
        return null;
    }
}
