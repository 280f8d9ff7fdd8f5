package com.brameto.laguarmadamp3offline;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (artist, album, year) of a track stored on the device, given its path. The
 * listener hears on the main thread: null details when nothing could be read.
 */
public class LocalInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final InfoListener listener;

    public LocalInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(paths[0]);
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        }
        return readDetails(retriever);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onInfo(details);
    }
}
