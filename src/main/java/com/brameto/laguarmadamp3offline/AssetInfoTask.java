package com.brameto.laguarmadamp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags (artist, album, year) from its asset's file descriptor, which it
 * closes. The listener hears on the main thread: null details when nothing could be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final InfoListener listener;

    public AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        } finally {
            // The retriever needs the descriptor only while its data source is set.
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readDetails(retriever);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onInfo(details);
    }
}
