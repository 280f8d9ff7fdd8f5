package com.brameto.laguarmadamp3offline;

/**
 * What a Shoutcast server's status page tells of its stream. (Compile skeleton.)
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String title = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
