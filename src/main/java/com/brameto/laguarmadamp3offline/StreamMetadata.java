package com.brameto.laguarmadamp3offline;

/**
 * What a Shoutcast server's status page (7.html) tells of its stream.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    int currentListeners;
    /**
     * 0 when the stream is offline; any other value when it is online.
     */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /**
     * In kbps.
     */
    int bitrate;
    private String title = "";

    private StreamMetadata() {
    }

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
                   int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title != null ? title : "";
    }

    /**
     * The one instance that stands for "no stream info"; the screen recognises it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * @return The song title that the stream is playing; empty, never null, when there is none.
     */
    public String getTitle() {
        return title;
    }
}
