package com.brameto.laguarmadamp3offline;

/**
 * One track's entry in the audio cache. (Compile skeleton.)
 */
public class CacheItem {
    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    boolean cached;
    String filename = "";
    Status status = Status.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
