package com.brameto.laguarmadamp3offline;

/**
 * Reads a Shoutcast server's status page. (Compile skeleton.)
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    public interface ResultListener {
        void onResult(StreamMetadata metadata);

        void onError(String response, int code);
    }

    private final ResultListener listener;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        return null;
    }
}
