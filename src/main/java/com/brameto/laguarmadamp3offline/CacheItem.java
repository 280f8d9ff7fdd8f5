package com.brameto.laguarmadamp3offline;

/**
 * One track's entry in the audio cache: whether its file is downloaded, the file's name inside the
 * cache directory, its status and the playback position to resume from.
 */
public class CacheItem {
    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    /**
     * true once the file has been downloaded to the cache.
     */
    boolean cached;
    /**
     * The file's name inside the cache directory; empty when no file was assigned.
     */
    String filename = "";
    Status status = Status.NONE;
    /**
     * The playback position to resume from, in milliseconds.
     */
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * @return A copy, so a caller can read it while the map changes.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.filename = filename;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
