package com.brameto.laguarmadamp3offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A fetch of a track's info in the background; the screen keeps it to cancel it. A cancelled task
 * tells its listener nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Reads the artist, album and year tags, then releases the retriever.
     *
     * @param retriever A retriever whose data source is set.
     * @return The tags, or null if the file holds none of them.
     */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        try {
            TrackDetails details = new TrackDetails();
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return details.artist == null && details.album == null && details.year == null ? null : details;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
